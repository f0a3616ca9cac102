// Stand-in for MongoDB: an in-memory mongo-java-server on 127.0.0.1:27017 for parse-server.
// Run with: java -cp 'stubs/mongo/target/dependency/*' stubs/mongo/MongoStandIn.java
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
    public static void main(String[] args) throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend().version(ServerVersion.MONGO_5_0));
        server.bind("127.0.0.1", 27017);
        System.out.println("mongo stand-in listening on 127.0.0.1:27017");
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        Thread.currentThread().join();
    }
}
