/*
 * Stand-in for the Milvus server (none can be installed here): a gRPC server that keeps databases,
 * collections and their rows in memory and answers only the RPCs that milvus-sdk-java sends for
 * AfrDaoImpl's calls. Search scores every stored vector by cosine similarity. Test code only.
 */
package com.velvinix.afr.stub;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.grpc.util.TransmitStatusRuntimeExceptionInterceptor;
import io.milvus.grpc.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {

    private static final Status OK = Status.getDefaultInstance();

    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    private static class Collection {
        CollectionSchema schema;
        String metric;
        final Map<String, float[]> rows = new LinkedHashMap<>();
    }

    private final Map<String, Map<String, Collection>> databases = new HashMap<>();

    public MilvusServer() {
        databases.put("default", new HashMap<>());
    }

    public static Server start(int port) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(ServerInterceptors.intercept(new MilvusServer(),
                        TransmitStatusRuntimeExceptionInterceptor.instance()))
                .build().start();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 19530);
        System.out.println("Milvus stand-in listening on 127.0.0.1:" + server.getPort());
        server.awaitTermination();
    }

    @Override
    public void connect(ConnectRequest req, StreamObserver<ConnectResponse> out) {
        reply(out, ConnectResponse.getDefaultInstance());
    }

    @Override
    public synchronized void listDatabases(ListDatabasesRequest req, StreamObserver<ListDatabasesResponse> out) {
        reply(out, ListDatabasesResponse.newBuilder().addAllDbNames(databases.keySet()).build());
    }

    @Override
    public synchronized void createDatabase(CreateDatabaseRequest req, StreamObserver<Status> out) {
        if (databases.putIfAbsent(req.getDbName(), new HashMap<>()) != null) {
            throw fail("database already exists: " + req.getDbName());
        }
        reply(out, OK);
    }

    @Override
    public synchronized void createCollection(CreateCollectionRequest req, StreamObserver<Status> out) {
        Collection collection = new Collection();
        try {
            collection.schema = CollectionSchema.parseFrom(req.getSchema());
        } catch (IOException e) {
            throw fail("bad schema: " + e.getMessage());
        }
        if (database(req.getDbName()).putIfAbsent(req.getCollectionName(), collection) != null) {
            throw fail("collection already exists: " + req.getCollectionName());
        }
        reply(out, OK);
    }

    @Override
    public synchronized void createIndex(CreateIndexRequest req, StreamObserver<Status> out) {
        Collection collection = collection(req.getDbName(), req.getCollectionName());
        // Only the metric is kept; this stub builds no index, while Milvus builds the index the
        // request describes.
        for (KeyValuePair param : req.getExtraParamsList()) {
            if (param.getKey().equals("metric_type")) {
                collection.metric = param.getValue();
            }
        }
        reply(out, OK);
    }

    @Override
    public synchronized void loadCollection(LoadCollectionRequest req, StreamObserver<Status> out) {
        // Only checks that the collection exists; search in this stub works whether or not the
        // collection was loaded, whereas Milvus refuses to search a collection that is not loaded.
        collection(req.getDbName(), req.getCollectionName());
        reply(out, OK);
    }

    @Override
    public synchronized void hasCollection(HasCollectionRequest req, StreamObserver<BoolResponse> out) {
        boolean exists = database(req.getDbName()).containsKey(req.getCollectionName());
        reply(out, BoolResponse.newBuilder().setValue(exists).build());
    }

    @Override
    public synchronized void dropCollection(DropCollectionRequest req, StreamObserver<Status> out) {
        collection(req.getDbName(), req.getCollectionName());
        database(req.getDbName()).remove(req.getCollectionName());
        reply(out, OK);
    }

    @Override
    public synchronized void describeCollection(DescribeCollectionRequest req,
                                                StreamObserver<DescribeCollectionResponse> out) {
        reply(out, DescribeCollectionResponse.newBuilder()
                .setDbName(req.getDbName())
                .setCollectionName(req.getCollectionName())
                .setSchema(collection(req.getDbName(), req.getCollectionName()).schema)
                .build());
    }

    /**
     * Rows come as columns: the VarChar primary keys and the float vectors, dim floats a row.
     */
    @Override
    public synchronized void insert(InsertRequest req, StreamObserver<MutationResult> out) {
        Collection collection = collection(req.getDbName(), req.getCollectionName());
        List<String> ids = new ArrayList<>();
        List<Float> vectors = new ArrayList<>();
        int dim = 0;
        for (FieldData field : req.getFieldsDataList()) {
            if (field.hasVectors()) {
                dim = (int) field.getVectors().getDim();
                vectors = field.getVectors().getFloatVector().getDataList();
            } else {
                ids = field.getScalars().getStringData().getDataList();
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            float[] vector = new float[dim];
            for (int j = 0; j < dim; j++) {
                vector[j] = vectors.get(i * dim + j);
            }
            // A second insert with the same id replaces the row here; Milvus does not enforce
            // unique primary keys and would keep both entities.
            collection.rows.put(ids.get(i), vector);
        }
        reply(out, MutationResult.newBuilder()
                .setIDs(IDs.newBuilder().setStrId(StringArray.newBuilder().addAllData(ids)))
                .setInsertCnt(ids.size())
                .build());
    }

    @Override
    public synchronized void delete(DeleteRequest req, StreamObserver<MutationResult> out) {
        Collection collection = collection(req.getDbName(), req.getCollectionName());
        // Every quoted string in the expression is taken as an id and the rest of the expression
        // is ignored; Milvus parses and evaluates the whole filter.
        long count = ids(req.getExpr()).stream().filter(id -> collection.rows.remove(id) != null).count();
        reply(out, MutationResult.newBuilder().setDeleteCnt(count).build());
    }

    @Override
    public synchronized void query(QueryRequest req, StreamObserver<QueryResults> out) {
        Collection collection = collection(req.getDbName(), req.getCollectionName());
        List<String> found = ids(req.getExpr());
        found.retainAll(collection.rows.keySet());
        // Only the primary key field comes back, whatever output fields were asked for, unlike in
        // Milvus.
        reply(out, QueryResults.newBuilder()
                .addFieldsData(FieldData.newBuilder()
                        .setType(DataType.VarChar)
                        .setFieldName(primaryKey(collection))
                        .setScalars(ScalarField.newBuilder()
                                .setStringData(StringArray.newBuilder().addAllData(found))))
                .build());
    }

    /**
     * Each query vector is scored against every stored row; the topk best come first.
     */
    @Override
    public synchronized void search(SearchRequest req, StreamObserver<SearchResults> out) {
        Collection collection = collection(req.getDbName(), req.getCollectionName());
        // Milvus can also score by L2 and IP; this stub refuses every metric but COSINE.
        if (!"COSINE".equals(collection.metric)) {
            throw fail("the stand-in scores only by COSINE, not " + collection.metric);
        }
        int topk = 0;
        for (KeyValuePair param : req.getSearchParamsList()) {
            if (param.getKey().equals("topk")) {
                topk = Integer.parseInt(param.getValue());
            }
        }
        PlaceholderValue placeholder;
        try {
            placeholder = PlaceholderGroup.parseFrom(req.getPlaceholderGroup()).getPlaceholders(0);
        } catch (IOException e) {
            throw fail("bad placeholder group: " + e.getMessage());
        }
        SearchResultData.Builder data = SearchResultData.newBuilder()
                .setNumQueries(placeholder.getValuesCount())
                .setTopK(topk)
                .setPrimaryFieldName(primaryKey(collection));
        StringArray.Builder ids = StringArray.newBuilder();
        for (com.google.protobuf.ByteString value : placeholder.getValuesList()) {
            ByteBuffer buffer = value.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
            float[] query = new float[buffer.remaining() / Float.BYTES];
            buffer.asFloatBuffer().get(query);
            Map<String, Float> scores = new HashMap<>();
            // Every row is scored exactly, whereas Milvus searches through the index built for the
            // collection.
            collection.rows.forEach((id, vector) -> scores.put(id, cosine(query, vector)));
            List<Map.Entry<String, Float>> best = new ArrayList<>(scores.entrySet());
            best.sort(Map.Entry.<String, Float>comparingByValue().reversed());
            best = best.subList(0, Math.min(topk, best.size()));
            for (Map.Entry<String, Float> entry : best) {
                ids.addData(entry.getKey());
                data.addScores(entry.getValue());
            }
            data.addTopks(best.size());
        }
        reply(out, SearchResults.newBuilder().setResults(data.setIds(IDs.newBuilder().setStrId(ids))).build());
    }

    private static float cosine(float[] a, float[] b) {
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 0 : (float) (dot / Math.sqrt(normA * normB));
    }

    /**
     * The SDK sends ids as an expression such as {@code id in ["a","b"]}.
     */
    private static List<String> ids(String expr) {
        List<String> ids = new ArrayList<>();
        Matcher matcher = QUOTED.matcher(expr);
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids;
    }

    private static String primaryKey(Collection collection) {
        return collection.schema.getFieldsList().stream()
                .filter(FieldSchema::getIsPrimaryKey).findFirst().orElseThrow().getName();
    }

    private Map<String, Collection> database(String dbName) {
        Map<String, Collection> database = databases.get(dbName.isEmpty() ? "default" : dbName);
        if (database == null) {
            throw fail("database not found: " + dbName);
        }
        return database;
    }

    private Collection collection(String dbName, String name) {
        Collection collection = database(dbName).get(name);
        if (collection == null) {
            throw fail("collection not found: " + name);
        }
        return collection;
    }

    /**
     * INVALID_ARGUMENT, so that the SDK reports the error at once instead of retrying.
     */
    private static RuntimeException fail(String reason) {
        // Milvus itself usually reports a failed call inside the status of the response, with a
        // gRPC status of OK, rather than as a gRPC error.
        return io.grpc.Status.INVALID_ARGUMENT.withDescription(reason).asRuntimeException();
    }

    private static <T> void reply(StreamObserver<T> out, T response) {
        out.onNext(response);
        out.onCompleted();
    }
}
