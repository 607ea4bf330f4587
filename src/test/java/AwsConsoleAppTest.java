/*
 * Runs AwsConsoleApp.main end to end against an in-process GreenMail SMTPS server on port 465 and
 * a separate RDS stub process on port 443 seeded per test, then checks which snapshots remain and
 * what alert mail arrived. Each test must call runWith first, since it starts both servers and
 * sets rds for the @After method. TODAY, "a" plus today's date as dd-MM-yyyy, is the snapshot name
 * the assertions expect the app to create.
 */
import com.amazonaws.services.rds.model.DBSnapshot;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AwsConsoleAppTest {
    static final String TODAY = "a" + new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    GreenMail mail = new GreenMail(new ServerSetup(465, "127.0.0.1", "smtps"));
    Process rds;

    @After
    public void stopStandIns() throws Exception {
        mail.stop();
        rds.destroy();
        // Waiting for exit keeps the next test from starting while the old stub still holds port
        // 443.
        rds.waitFor();
    }

    void runWith(String seed) throws Exception {
        mail.setUser("backup-job@mail.example", "PASSWORD_PLACEHOLDER");
        mail.start();
        // The seed is split on spaces into one argument per word, and split drops trailing empty
        // strings, so runWith("") starts the stub with only the port and no instances or
        // snapshots.
        rds = new ProcessBuilder(("java stubs/RdsStub.java 443 " + seed).split(" ")).start();
        // Blocks until the stub prints its startup line, which comes after its server has started,
        // so the app never connects too early.
        rds.getInputStream().read();
        AwsConsoleApp.main(new String[0]);
    }

    List<String> snapshots() {
        // Asks with no instance filter, so snapshots of every instance come back, ordered by id
        // from the stub's TreeMap.
        return AwsConsoleApp.rds.describeDBSnapshots().getDBSnapshots().stream().map(DBSnapshot::getDBSnapshotIdentifier).toList();
    }

    String alert() throws Exception {
        MimeMessage[] mails = mail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("admin@mail.example", mails[0].getAllRecipients()[0].toString());
        return mails[0].getSubject() + " " + GreenMailUtil.getBody(mails[0]);
    }

    @Test
    public void backsUpAndPrunesOnlyItsInstance() throws Exception {
        runWith("aaalept7di42gk aaalept7di42gk/a01-01-2000 aaalept7di42gk/rds:aaalept7di42gk-2000 other-db/b01-01-2000");
        // a01-01-2000 is pruned and TODAY added, while the rds: snapshot of the same instance and
        // the other instance's snapshot stay.
        assertEquals(List.of(TODAY, "b01-01-2000", "rds:aaalept7di42gk-2000"), snapshots());
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    public void secondRunOnADayMailsTheError() throws Exception {
        // A snapshot already named TODAY makes the stub refuse the create with
        // DBSnapshotAlreadyExists, and the assertions then require the older snapshot to be kept.
        runWith("aaalept7di42gk aaalept7di42gk/" + TODAY + " aaalept7di42gk/a01-01-2000");
        String alert = alert();
        assertTrue(alert, alert.startsWith("FF-DB-JOB: Exception! ") && alert.contains("DBSnapshotAlreadyExists"));
        assertTrue(snapshots().contains("a01-01-2000"));
    }

    @Test
    public void missingInstanceMailsTheAdmin() throws Exception {
        runWith("");
        assertTrue(alert().contains("DBInstanceNotFound"));
    }
}
