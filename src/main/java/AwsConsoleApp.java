/*
 * Backs up one RDS database instance by taking a snapshot named after the current day, then
 * deletes the instance's other snapshots that are neither the new one nor named with "rds", and
 * reports problems by mail. main calls init to build the service clients from classpath
 * credentials, then creates the mailer before the try block so the catch handler can use it. All
 * AWS calls go through the shared static rds client, whose region is set in init.
 */
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.CreateDBSnapshotRequest;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.rds.model.DBSnapshot;
import com.amazonaws.services.rds.model.DeleteDBSnapshotRequest;
import com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import com.amazonaws.services.rds.model.DescribeDBInstancesResult;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsRequest;
import com.amazonaws.services.rds.model.DescribeDBSnapshotsResult;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AwsConsoleApp {
    /**
     * These static clients are filled by init and must be set before main issues any request.
     */
    static AmazonEC2      ec2;
    static AmazonS3       s3;
    static AmazonRDS      rds;
    static MailerService  mailer;

    private static void init() throws Exception {
        AWSCredentialsProvider credentialsProvider;

        credentialsProvider = new ClasspathPropertiesFileCredentialsProvider();

        ec2 = new AmazonEC2Client(credentialsProvider);
        s3 = new AmazonS3Client(credentialsProvider);
        rds = new AmazonRDSClient(credentialsProvider);

        final String REGION_US_WEST_OREGON = "us-west-2";
        Region region = RegionUtils.getRegion(REGION_US_WEST_OREGON);
        // Only the RDS client gets an explicit region, and the describe, snapshot and delete calls
        // below all depend on it.
        rds.setRegion(region);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("===========================================");
        System.out.println("Welcome to the AWS Java SDK!");
        System.out.println("===========================================");

        // init runs outside the try, so a credentials or client setup failure ends the program
        // without sending mail.
        init();
        mailer = new MailerService("smtp.gmail.com", "backup-job@mail.example", "PASSWORD_PLACEHOLDER", 465, true);

        try {

            DescribeDBInstancesRequest request = new DescribeDBInstancesRequest();
            request.setDBInstanceIdentifier("aaalept7di42gk");

            // Filtering by identifier means the list holds only matching instances, and an empty
            // list leads to the warning mail below.
            DescribeDBInstancesResult instancesResult = rds.describeDBInstances(request);

            List<DBInstance> instances = instancesResult.getDBInstances();

            System.out.println("Yo" + instances.size());

            if (instances.size() > 0) {
                System.out.println("Backing up instance");

                CreateDBSnapshotRequest snapshotRequest = new CreateDBSnapshotRequest();
                snapshotRequest.setDBInstanceIdentifier("aaalept7di42gk");

                DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                // The name is "a" plus day-month-year, so on day 7 of month 3 it starts with
                // "a07-03-" and ends with the four-digit year; two runs on the same day build the
                // same identifier.
                String backupName = "a" + df.format(new Date());

                snapshotRequest.setDBSnapshotIdentifier(backupName);
                rds.createDBSnapshot(snapshotRequest);

                System.out.println("Backing complete. Name:[" + backupName + "]");

                DescribeDBSnapshotsRequest snapshotsRequest = new DescribeDBSnapshotsRequest();
                snapshotsRequest.setDBInstanceIdentifier("aaalept7di42gk");

                // The listing is taken right after the create call, so it can include the new
                // snapshot, which the name check below skips.
                DescribeDBSnapshotsResult snapshotsResult = rds.describeDBSnapshots(snapshotsRequest);
                List<DBSnapshot> snapshots = snapshotsResult.getDBSnapshots();

                for (DBSnapshot snapshot : snapshots) {
                    // Delete every snapshot other than the one just made whose name does not contain "rds"
                    if (!snapshot.getDBSnapshotIdentifier().equals(backupName)) {
                        if (!snapshot.getDBSnapshotIdentifier().contains("rds")) {
                            DeleteDBSnapshotRequest deleteRequest = new DeleteDBSnapshotRequest();
                            deleteRequest.setDBSnapshotIdentifier(snapshot.getDBSnapshotIdentifier());

                            System.out.println("Deleteing [" + snapshot.getDBSnapshotIdentifier() + "]");

                            // Deletes are sent one at a time, and an exception here jumps to the
                            // catch, so snapshots later in the list stay until the next run.
                            rds.deleteDBSnapshot(deleteRequest);
                        }
                    }
                }
            }
            else {
                System.out.println("Failed finding instance! Doing nothing.");
                mailer.send("backup-job@mail.example", "admin@mail.example", "FF-DB-JOB: Can't find DBs to backup!", "Go do something about it", null, null);
            }
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            mailer.send("backup-job@mail.example", "admin@mail.example", "FF-DB-JOB: Exception!", e.getMessage(), null, null);
        }
    }
}
