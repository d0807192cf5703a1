/*
 * Drives the library end to end. One gRPC server is started on a free port before all tests and is
 * stopped after them. Each test first draws its pictures as PNG files, then calls run, which
 * starts a fresh application context from the auto-configuration pointed at that server, hands the
 * job the AfrApi bean and closes the context. Whatever a test stores stays on the shared server
 * after its context closes, so every test works in a group name of its own. A failed assertion
 * inside the job fails the test.
 */
package com.velvinix.afr.core;

import com.velvinix.afr.autoconfigure.AfrAutoConfiguration;
import com.velvinix.afr.core.dao.AfrDao;
import com.velvinix.afr.core.exception.GroupAlreadyExistsException;
import com.velvinix.afr.core.exception.GroupNotExistsException;
import com.velvinix.afr.core.exception.MultiFacesDetectedException;
import com.velvinix.afr.core.exception.NoneFacesDetectedException;
import com.velvinix.afr.core.exception.PersonAlreadyExistsException;
import com.velvinix.afr.core.exception.PersonNotExistsException;
import com.velvinix.afr.core.model.dto.Candidate;
import com.velvinix.afr.core.model.dto.FaceRect;
import com.velvinix.afr.core.model.dto.SearchResult;
import com.velvinix.afr.core.model.req.DetectReq;
import com.velvinix.afr.core.model.req.GroupCreateReq;
import com.velvinix.afr.core.model.req.GroupDeleteReq;
import com.velvinix.afr.core.model.req.PersonCreateReq;
import com.velvinix.afr.core.model.req.PersonDeleteReq;
import com.velvinix.afr.core.model.req.PersonUpdateReq;
import com.velvinix.afr.core.model.req.SearchReq;
import com.velvinix.afr.stub.MilvusServer;

import io.grpc.Server;
import io.milvus.v2.client.MilvusClientV2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job through AfrApi as the auto-configuration builds it, against the Milvus stand-in, on
 * pictures drawn here: white background, each dark shape one face.
 */
class AfrApiTest {

    /**
     * Covers x 20 to 59 and y 20 to 79, well to the left of TRIANGLE, so the two shapes never
     * touch when drawn in one picture.
     */
    private static final Consumer<Graphics2D> OVAL = g -> g.fillOval(20, 20, 40, 60);

    /**
     * The vertices (130,20), (170,80) and (110,70) span x 110 to 170, to the right of the oval, so
     * both fit the 200 x 100 picture without overlapping.
     */
    private static final Consumer<Graphics2D> TRIANGLE = g -> g.fillPolygon(new int[]{130, 170, 110}, new int[]{20, 80, 70}, 3);

    /**
     * Shared by every test; startMilvus sets it before any test runs.
     */
    private static Server milvus;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startMilvus() throws Exception {
        // Port 0 lets the system pick any free port, and run reads the chosen port back through
        // getPort.
        milvus = MilvusServer.start(0);
    }

    @AfterAll
    static void stopMilvus() {
        milvus.shutdownNow();
    }

    /**
     * Returns the context's DAO once the context is closed.
     */
    private AfrDao run(Consumer<AfrApi> job) {
        // The runner's callback can't assign a local variable, so the DAO leaves the callback
        // through this holder.
        AtomicReference<AfrDao> dao = new AtomicReference<>();
        // A new context per call, so the beans are created and destroyed afresh each time; the
        // dashed key db-name binds to dbName through Spring Boot's relaxed binding.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(AfrAutoConfiguration.class))
                .withPropertyValues("afr.url=http://127.0.0.1:" + milvus.getPort(), "afr.db-name=afr",
                        "afr.username=root", "afr.password=Milvus")
                .run(context -> {
                    dao.set(context.getBean(AfrDao.class));
                    job.accept(context.getBean(AfrApi.class));
                });
        // The runner has closed the context by this point, so the caller sees the DAO after its
        // shutdown, which the createGroup test checks.
        return dao.get();
    }

    @SafeVarargs
    private static String draw(String name, Consumer<Graphics2D>... shapes) throws Exception {
        // 200 x 100 is wide enough to hold OVAL on the left and TRIANGLE on the right.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // A new RGB image starts all black, which would make the whole picture one dark region, so
        // it is painted white before any shape is drawn.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        g.setColor(Color.BLACK);
        for (Consumer<Graphics2D> shape : shapes) {
            shape.accept(g);
        }
        // dir is static and shared by the class, so two tests drawing under the same name rewrite
        // one file with the same picture.
        File file = dir.resolve(name + ".png").toFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    private static void createGroup(AfrApi api, String group) {
        api.createGroup(GroupCreateReq.builder().name(group).build());
    }

    private static void createPerson(AfrApi api, String group, String id, String file) {
        api.createPerson(PersonCreateReq.builder().groupName(group).id(id).filePath(file).build());
    }

    /**
     * Gives one SearchResult for each face found in the picture.
     */
    private static List<SearchResult> search(AfrApi api, String group, String file) {
        return api.search(SearchReq.builder().groupName(group).filePath(file).build()).getResults();
    }

    /**
     * The best candidate is this person, with the score of the same face drawn again.
     */
    private static void assertFirst(String id, SearchResult result) {
        // Candidates are expected best first, so index 0 is the top match.
        Candidate first = result.getCandidates().get(0);
        assertEquals(id, first.getId());
        // The same drawing yields the same features, so the expected similarity is 1; the
        // tolerance absorbs float rounding.
        assertEquals(1f, first.getScore(), 1e-4f);
    }

    private static void assertRect(int x, int y, int width, int height, FaceRect rect) {
        // Comparing the values as lists puts all four of them in one failure message.
        assertEquals(List.of(x, y, width, height), List.of(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()));
    }

    @Test
    void detect() throws Exception {
        // Two disjoint rectangles: one at (10,20), 30 x 40, and one at (100,10), 50 x 50.
        String file = draw("detect", g -> g.fillRect(10, 20, 30, 40), g -> g.fillRect(100, 10, 50, 50));
        run(api -> {
            List<FaceRect> rects = api.detect(DetectReq.builder().filePath(file).build()).getRects();
            assertEquals(2, rects.size());
            // The second shape is expected first because its top row, 10, lies above the first
            // shape's top row, 20.
            assertRect(100, 10, 50, 50, rects.get(0));
            assertRect(10, 20, 30, 40, rects.get(1));
        });
    }

    @Test
    void createGroup() throws Exception {
        String oval = draw("oval", OVAL);
        AfrDao dao = run(api -> {
            createGroup(api, "created");
            List<SearchResult> results = search(api, "created", oval);
            assertEquals(1, results.size());
            // The new group has nobody in it, so the one face found still gets a result, but that
            // result has no candidates.
            assertTrue(results.get(0).getCandidates().isEmpty());
        });
        // The closed context has released the DAO's client.
        assertFalse(((MilvusClientV2) ReflectionTestUtils.getField(dao, "milvus")).clientIsReady());
    }

    @Test
    void deleteGroup() throws Exception {
        String oval = draw("oval", OVAL);
        run(api -> {
            createGroup(api, "deleted");
            createPerson(api, "deleted", "alice", oval);
            api.deleteGroup(GroupDeleteReq.builder().name("deleted").build());
            // Once the group is deleted, searching it throws rather than returning empty results.
            assertThrows(GroupNotExistsException.class, () -> search(api, "deleted", oval));
        });
    }

    @Test
    void createPerson() throws Exception {
        String oval = draw("oval", OVAL);
        run(api -> {
            createGroup(api, "enrol");
            createPerson(api, "enrol", "alice", oval);
            // Searching with alice's own picture finds her first, with a similarity of 1.
            assertFirst("alice", search(api, "enrol", oval).get(0));
        });
    }

    @Test
    void updatePerson() throws Exception {
        String oval = draw("oval", OVAL);
        String triangle = draw("triangle", TRIANGLE);
        run(api -> {
            createGroup(api, "update");
            createPerson(api, "update", "alice", oval);
            api.updatePerson(PersonUpdateReq.builder().groupName("update").id("alice").filePath(triangle).build());
            // The new face matches alice exactly, so her features were replaced.
            assertFirst("alice", search(api, "update", triangle).get(0));
            // The old face still finds exactly one candidate: alice under her new features, with
            // no second entry for her.
            assertEquals(1, search(api, "update", oval).get(0).getCandidates().size());
        });
    }

    @Test
    void deletePerson() throws Exception {
        String oval = draw("oval", OVAL);
        run(api -> {
            createGroup(api, "remove");
            createPerson(api, "remove", "alice", oval);
            api.deletePerson(PersonDeleteReq.builder().groupName("remove").id("alice").build());
            // The group still exists, so the search still returns one result, but alice is no
            // longer among its candidates.
            assertTrue(search(api, "remove", oval).get(0).getCandidates().isEmpty());
        });
    }

    @Test
    void search() throws Exception {
        String oval = draw("oval", OVAL);
        String triangle = draw("triangle", TRIANGLE);
        String both = draw("both", OVAL, TRIANGLE);
        run(api -> {
            createGroup(api, "search");
            createPerson(api, "search", "alice", oval);
            createPerson(api, "search", "bob", triangle);
            // With two people enrolled, each picture must rank its own person above the other
            // person.
            assertFirst("alice", search(api, "search", oval).get(0));
            assertFirst("bob", search(api, "search", triangle).get(0));

            // The combined picture gives one result per face, expected in the order oval then
            // triangle.
            List<SearchResult> results = search(api, "search", both);
            assertEquals(2, results.size());
            assertFirst("alice", results.get(0));
            assertFirst("bob", results.get(1));
            for (int i = 0; i < 2; i++) {
                // Each shape sits at the same place in all three pictures, so a face's box in the
                // combined picture must equal the box found when that shape is drawn alone.
                FaceRect alone = api.detect(DetectReq.builder().filePath(i == 0 ? oval : triangle).build()).getRects().get(0);
                assertRect(alone.getX(), alone.getY(), alone.getWidth(), alone.getHeight(), results.get(i).getRect());
            }
        });
    }

    @Test
    void rules() throws Exception {
        String oval = draw("oval", OVAL);
        String both = draw("both", OVAL, TRIANGLE);
        String blank = draw("blank");
        run(api -> {
            createGroup(api, "rules");
            // A name that is already taken can't be used to create a second group.
            assertThrows(GroupAlreadyExistsException.class, () -> createGroup(api, "rules"));
            // No group named missing was ever created.
            assertThrows(GroupNotExistsException.class, () -> createPerson(api, "missing", "alice", oval));

            // blank holds no shapes, so no face is found and nobody can be enrolled from it.
            assertThrows(NoneFacesDetectedException.class, () -> createPerson(api, "rules", "alice", blank));
            // A picture with two faces is refused for a single person.
            assertThrows(MultiFacesDetectedException.class, () -> createPerson(api, "rules", "alice", both));
            // alice is not enrolled at this point, which also shows that the refused creations
            // above stored nothing.
            assertThrows(PersonNotExistsException.class, () -> api.deletePerson(
                    PersonDeleteReq.builder().groupName("rules").id("alice").build()));

            // alice is enrolled only here, so the two checks below concern a person who exists.
            createPerson(api, "rules", "alice", oval);
            assertThrows(PersonAlreadyExistsException.class, () -> createPerson(api, "rules", "alice", oval));
            // An update is held to the same one-face rule as a creation.
            assertThrows(MultiFacesDetectedException.class, () -> api.updatePerson(
                    PersonUpdateReq.builder().groupName("rules").id("alice").filePath(both).build()));
        });
    }
}
