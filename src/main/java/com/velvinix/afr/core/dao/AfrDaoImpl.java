/*
 * Stores face groups and persons in a Milvus database named by AfrProperties. Each group is a
 * collection, and each person is a row keyed by id that holds a face feature vector. The client is
 * built in the constructor from the configured URL and credentials. Spring's afterPropertiesSet
 * creates the database if it is missing, and destroy closes the client. Every call addresses the
 * configured database and uses the group name as the collection name. Lookups go by primary key,
 * and search is a nearest-neighbour query on the features field ranked by cosine similarity.
 */
package com.velvinix.afr.core.dao;

import com.velvinix.afr.autoconfigure.AfrProperties;
import com.velvinix.afr.core.model.entity.FaceDO;
import com.velvinix.afr.core.model.entity.PersonDO;
import com.velvinix.afr.core.util.GsonUtil;

import io.milvus.v2.client.ConnectConfig;
import io.milvus.v2.client.MilvusClientV2;
import io.milvus.v2.common.DataType;
import io.milvus.v2.common.IndexParam;
import io.milvus.v2.service.collection.request.AddFieldReq;
import io.milvus.v2.service.collection.request.CreateCollectionReq;
import io.milvus.v2.service.collection.request.DropCollectionReq;
import io.milvus.v2.service.collection.request.HasCollectionReq;
import io.milvus.v2.service.database.request.CreateDatabaseReq;
import io.milvus.v2.service.database.response.ListDatabasesResp;
import io.milvus.v2.service.vector.request.DeleteReq;
import io.milvus.v2.service.vector.request.GetReq;
import io.milvus.v2.service.vector.request.InsertReq;
import io.milvus.v2.service.vector.request.SearchReq;
import io.milvus.v2.service.vector.request.data.FloatVec;
import io.milvus.v2.service.vector.response.GetResp;
import io.milvus.v2.service.vector.response.SearchResp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class AfrDaoImpl implements AfrDao, InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(AfrDaoImpl.class);

    private final AfrProperties properties;

    private final MilvusClientV2 milvus;

    /**
     * The connection config is built once here. The same properties object also supplies the
     * database name to every later call.
     */
    public AfrDaoImpl(AfrProperties properties) {
        this.properties = properties;
        this.milvus = new MilvusClientV2(ConnectConfig.builder()
                .uri(properties.getUrl())
                .username(properties.getUsername())
                .password(properties.getPassword())
                .build());
    }

    @Override
    public void createGroup(String groupName) {
        // In the schema, id is a VarChar primary key of at most 50 characters, and features is a
        // 1024-dimension float vector, so every array passed to createPerson or searchPerson must
        // have exactly 1024 elements. AUTOINDEX lets Milvus choose the index structure, and the
        // COSINE metric makes search scores cosine similarities, where higher means closer.
        milvus.createCollection(CreateCollectionReq.builder()
                .databaseName(properties.getDbName())
                .collectionName(groupName)
                .collectionSchema(MilvusClientV2.CreateSchema()
                        .addField(AddFieldReq.builder()
                                .fieldName("id")
                                .dataType(DataType.VarChar)
                                .maxLength(50)
                                .isPrimaryKey(true)
                                .build())
                        .addField(AddFieldReq.builder()
                                .fieldName("features")
                                .dataType(DataType.FloatVector)
                                .dimension(1024)
                                .build()))
                .indexParam(IndexParam.builder()
                        .fieldName("features")
                        .indexType(IndexParam.IndexType.AUTOINDEX)
                        .metricType(IndexParam.MetricType.COSINE)
                        .build())
                .build());
    }

    @Override
    public void deleteGroup(String groupName) {
        // Dropping the collection removes every person stored in the group along with it.
        milvus.dropCollection(DropCollectionReq.builder()
                .databaseName(properties.getDbName())
                .collectionName(groupName)
                .build());
    }

    @Override
    public Boolean containsGroup(String groupName) {
        // AfrApiImpl calls this before every person operation, because the person methods below
        // address the collection directly by group name.
        return milvus.hasCollection(HasCollectionReq.builder()
                .databaseName(properties.getDbName())
                .collectionName(groupName)
                .build());
    }

    @Override
    public void createPerson(String group, String id, float[] features) {
        // GsonUtil converts the FaceDO into the row list that insert takes. The row fields must be
        // named id and features to match the schema built in createGroup.
        milvus.insert(InsertReq.builder()
                .databaseName(properties.getDbName())
                .collectionName(group)
                .data(GsonUtil.toJsonObjectList(FaceDO.builder()
                        .id(id)
                        .features(features)
                        .build()))
                .build());
    }

    @Override
    public void updatePerson(String group, String id, float[] features) {
        // Replaces a person by deleting the row with this id and then inserting a new row under
        // the same id. The delete must come first so only the new vector remains under that key.
        this.deletePerson(group, id);
        this.createPerson(group, id, features);
    }

    @Override
    public void deletePerson(String group, String id) {
        // Deletes by primary key, passing the single id as a one-element list.
        milvus.delete(DeleteReq.builder()
                .databaseName(properties.getDbName())
                .collectionName(group)
                .ids(Collections.singletonList(id))
                .build());
    }

    @Override
    public Boolean containsPerson(String group, String id) {
        GetResp resp = milvus.get(GetReq.builder()
                .databaseName(properties.getDbName())
                .collectionName(group)
                .ids(Collections.singletonList(id))
                .build());

        // get returns an entry for each requested id that has a row, so a non-empty result means
        // this id exists in the collection.
        return !resp.getGetResults().isEmpty();
    }

    @Override
    public List<PersonDO> searchPerson(String group, float[] features) {
        // Sends one query vector, and topK 3 caps the answer at the three most similar rows. A
        // group with fewer rows returns fewer hits.
        SearchResp resp = milvus.search(SearchReq.builder()
                .databaseName(properties.getDbName())
                .collectionName(group)
                .data(Collections.singletonList(new FloatVec(features)))
                .annsField("features")
                .topK(3)
                .build());

        List<PersonDO> list = new ArrayList<>();

        // Results come back as one list per query vector, and with a single vector only index 0
        // exists. A null or empty list leaves the returned list empty.
        List<SearchResp.SearchResult> searchResults = resp.getSearchResults().get(0);
        if (searchResults != null && !searchResults.isEmpty()) {
            for (SearchResp.SearchResult searchResult : searchResults) {
                // String.valueOf turns the hit's id back into the String key, and the score
                // carries the cosine similarity into PersonDO.
                list.add(PersonDO.builder()
                        .id(String.valueOf(searchResult.getId()))
                        .score(searchResult.getScore())
                        .build());
            }
        }

        return list;
    }

    /**
     * 检查库是否存在，不存在则创建
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Failures here are logged and not rethrown, so bean startup continues even if listing or
        // creating the database throws.
        try {
            ListDatabasesResp listDatabasesResp = milvus.listDatabases();
            // Creates the configured database only when listDatabases does not name it, so
            // starting against an existing database leaves its collections untouched.
            if (!listDatabasesResp.getDatabaseNames().contains(properties.getDbName())) {
                milvus.createDatabase(CreateDatabaseReq.builder()
                        .databaseName(properties.getDbName())
                        .build());
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Releases the client's connections and threads when the bean is destroyed.
     */
    @Override
    public void destroy() {
        milvus.close();
    }

}
