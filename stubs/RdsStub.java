// Stand-in for Amazon RDS, not the real service: instances and snapshots in memory, for AwsConsoleApp's calls.
// Run: java stubs/RdsStub.java PORT SEED..., a SEED being INSTANCE or INSTANCE/SNAPSHOT.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.net.ssl.SSLContext;

public class RdsStub {
    static Set<String> instances = new TreeSet<>();
    static Map<String, String> snapshots = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            String[] seed = args[i].split("/");
            if (seed.length == 1) {
                instances.add(seed[0]);
            } else {
                snapshots.put(seed[1], seed[0]);
            }
        }
        System.setProperty("javax.net.ssl.keyStore", "stubs/stubs.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", RdsStub::handle);
        server.start();
        System.out.println("RDS stand-in on port " + args[0]);
    }

    static String tag(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    static String snapshot(String id) {
        return tag("DBSnapshot", tag("DBSnapshotIdentifier", id) + tag("DBInstanceIdentifier", snapshots.get(id)));
    }

    /**
     * Accepts any request without checking its signature, unlike Amazon RDS, which rejects
     * requests not signed with valid credentials; paging parameters such as MaxRecords and Marker
     * are ignored and every match is returned at once.
     */
    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes()).split("&")) {
            String[] kv = pair.split("=");
            params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        System.out.println(params);
        String action = params.get("Action");
        String db = params.get("DBInstanceIdentifier");
        String snap = params.get("DBSnapshotIdentifier");
        String error = null;
        String result = "";
        if (action.equals("DescribeDBInstances")) {
            error = db == null || instances.contains(db) ? null : "DBInstanceNotFound";
            for (String id : db == null ? instances : Set.of(db)) {
                result += tag("DBInstance", tag("DBInstanceIdentifier", id));
            }
            result = tag("DBInstances", result);
        } else if (action.equals("DescribeDBSnapshots")) {
            for (String id : snapshots.keySet()) {
                if (db == null || db.equals(snapshots.get(id))) {
                    result += snapshot(id);
                }
            }
            result = tag("DBSnapshots", result);
        } else if (action.equals("CreateDBSnapshot")) {
            error = !instances.contains(db) ? "DBInstanceNotFound" : snapshots.containsKey(snap) ? "DBSnapshotAlreadyExists" : null;
            if (error == null) {
                // The snapshot exists at once with no status, whereas RDS creates snapshots
                // asynchronously, starting in the creating state.
                snapshots.put(snap, db);
                result = snapshot(snap);
            }
        } else if (action.equals("DeleteDBSnapshot")) {
            error = snapshots.containsKey(snap) ? null : "DBSnapshotNotFound";
            result = snapshot(snap);
            snapshots.remove(snap);
        }
        String xml = error == null ? tag(action + "Response", tag(action + "Result", result))
                : tag("ErrorResponse", tag("Error", tag("Type", "Sender") + tag("Code", error) + tag("Message", error)));
        exchange.sendResponseHeaders(error == null ? 200 : error.endsWith("Exists") ? 400 : 404, 0);
        exchange.getResponseBody().write(xml.getBytes());
        exchange.close();
    }
}
