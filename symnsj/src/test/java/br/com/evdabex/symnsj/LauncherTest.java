/*
 * Runs launcher commands in-process against a real PostgreSQL database and a DirectoryApiStub,
 * then checks the result with SQL on the sym_ tables, pg_trigger and schema ns. Before each test
 * the schemas are rebuilt and the directory JSON is reloaded into data. sym() tears down the
 * previous engine and stub, writes the current data to a temp file for a new stub and runs App
 * with fixed connection, group and node options. Tests edit data between calls so that the next
 * stub answers differently, for example by turning a tenant's sync off.
 */
package br.com.evdabex.symnsj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.evdabex.directory.DirectoryApiStub;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.jumpmind.symmetric.AbstractSymmetricEngine;
import org.jumpmind.symmetric.ISymmetricEngine;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The launcher's commands, run as App runs them, on PostgreSQL (database sym_test) with the directory API stub.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherTest {

    /**
     * stringtype=unspecified makes the PostgreSQL JDBC driver send string parameters untyped, so
     * the server infers each column's type.
     */
    static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/sym_test?stringtype=unspecified";

    /**
     * Tests change this copy of the directory data. Each sym() call writes it out again, so a
     * change takes effect on the next command.
     */
    JsonObject data;
    DirectoryApiStub stub;

    @BeforeEach
    void resetDatabase() throws Exception {
        // These relative paths assume the working directory is the symnsj module.
        data = JsonParser.parseString(Files.readString(Paths.get("../stubs/directory.json"))).getAsJsonObject();
        // Dropping ns and public together removes both the tenant tables and every sym_ table.
        // schema.sql and tenant.sql then build a fresh database for each test.
        sql("DROP SCHEMA IF EXISTS ns CASCADE; DROP SCHEMA public CASCADE; CREATE SCHEMA public;"
                + Files.readString(Paths.get("schema.sql")) + Files.readString(Paths.get("../stubs/tenant.sql")));
    }

    // Como cada execução do launcher, um engine e um stub por comando.
    @AfterEach
    void stop() {
        // The loop runs over a copy of findEngines, so it does not depend on the live collection
        // while engines are destroyed.
        new ArrayList<>(AbstractSymmetricEngine.findEngines()).forEach(ISymmetricEngine::destroy);
        if (stub != null) {
            stub.stop();
        }
    }

    ISymmetricEngine sym(String... args) throws Exception {
        // Calling stop first means a second sym() in one test starts from no engine and no stub,
        // like a new launcher run.
        stop();
        Path file = Files.createTempFile("directory", ".json");
        Files.writeString(file, data.toString());
        // Port 0 lets the OS choose a free port. getPort returns the actual port, which becomes
        // --service_url below.
        stub = new DirectoryApiStub(0, file);
        List<String> all = new ArrayList<>(Arrays.asList(args));
        // These options come after the test's own arguments and are the same on every call.
        // Because --multiple is set, the engine is named from --group_id and --external_id.
        all.addAll(Arrays.asList("--db_url", DB_URL, "--db_user", "sym", "--db_password", "sym", "--group_id", "grp",
                "--external_id", "001", "--multiple", "true", "--service_url", "http://127.0.0.1:" + stub.getPort(),
                "--registration_url", "http://127.0.0.1:31415/sync/target-000"));
        App app = new App("sym", "", "Launcher.Option.");
        Options options = new Options();
        app.buildOptions(options);
        app.executeWithOptions(new PosixParser().parse(options, all.toArray(new String[0])));
        // grp-001 is the group id "grp", a dash and the external id "001", as passed above. A
        // command that creates no engine returns null here.
        return AbstractSymmetricEngine.findEngineByName("grp-001");
    }

    static void sql(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL, "sym", "sym"); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /**
     * Returns only the first column of each row, as a string. Callers therefore concatenate fields
     * with || in SQL when they need several.
     */
    static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(DB_URL, "sym", "sym"); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    /**
     * The first tenants entry of the loaded data. Changes made through it are served by the next
     * stub.
     */
    JsonObject tenant10() {
        return data.getAsJsonArray("tenants").get(0).getAsJsonObject();
    }

    JsonObject clientNode() {
        // The second node in the tenant's configuration. Its routers array is edited by
        // syncConfRewritesOnlyWhatChanged.
        return tenant10().getAsJsonObject("configuracao").getAsJsonArray("nodes").get(1).getAsJsonObject();
    }

    @Test
    void installWithApiTokenWritesTheConfiguration() throws Exception {
        sym("install", "--api_token", "token-tenant-10");

        // Both nodes are written with sync_enabled 1: 000 in group target and 001, this node, in
        // group grp.
        assertEquals(List.of("000 target 1", "001 grp 1"),
                query("select node_id || ' ' || node_group_id || ' ' || sync_enabled from sym_node order by 1"));
        assertEquals(List.of("001"), query("select node_id from sym_node_identity"));
        assertEquals(List.of("000", "001"), query("select node_id from sym_node_security order by 1"));
        // In SymmetricDS, P on the grp-to-target link pushes changes to target, and W on the
        // reverse link waits for the target to pull.
        assertEquals(List.of("grp target P", "target grp W"), query(
                "select source_node_group_id || ' ' || target_node_group_id || ' ' || data_event_action from sym_node_group_link order by 1"));
        assertEquals(List.of("grp-to-target default", "grp-to-target-rj rjdokument"),
                query("select router_id || ' ' || router_type from sym_router order by 1"));
        assertEquals(List.of("ns-dokumenti grp-to-target-rj", "ns-enderecos grp-to-target", "ns-pessoas grp-to-target"),
                query("select trigger_id || ' ' || router_id from sym_trigger_router order by 1"));
        assertEquals(List.of("pessoas NONE SPECIFIED"),
                query("select source_table_name || ' ' || delete_action || ' ' || column_policy from sym_transform_table"));
        assertEquals(List.of("id 1", "nome 0"), query("select target_column_name || ' ' || pk from sym_transform_column order by 1"));
        // Of the channels, only config, dynamic and monitor are installed disabled.
        assertEquals(List.of("config", "dynamic", "monitor"), query("select channel_id from sym_channel where enabled = 0 order by 1"));
        // 9 is the three ns tables with triggers, times one trigger each for insert, update and
        // delete.
        assertEquals(9, query("select tgname from pg_trigger t join pg_class c on c.oid = t.tgrelid "
                + "join pg_namespace n on n.oid = c.relnamespace where n.nspname = 'ns' and not t.tgisinternal").size());
    }

    @Test
    void installCleanUninstallsFirst() throws Exception {
        sym("install", "--api_token", "token-tenant-10");
        // A leftover group added outside the configuration. It is gone after the --clean run,
        // which shows that uninstall ran before install.
        sql("insert into sym_node_group (node_group_id) values ('sobra')");

        sym("install", "--clean", "--api_token", "token-tenant-10");

        assertEquals(List.of("grp", "target"), query("select node_group_id from sym_node_group order by 1"));
        assertEquals(List.of("001"), query("select node_id from sym_node_identity"));
    }

    // Primeiro: App guarda o api token da linha de comando num campo estático.
    @Test
    @Order(1)
    void installWithEmailAsksForTheTenant() throws Exception {
        // System.in and System.out are swapped for scripted input and captured output, then
        // restored in finally so that later tests are unaffected.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The answers are: 9, a number not in the tenant list; s, to confirm the retry after the
        // "does not exist" prompt; 1, to choose T10 - Matriz.
        System.setIn(new ByteArrayInputStream("9\ns\n1\n".getBytes()));
        System.setOut(new PrintStream(printed, true));
        try {
            sym("install", "--email", "demo@evdabex.example", "--pass", "demo");
        } finally {
            System.setIn(in);
            System.setOut(out);
        }

        assertTrue(printed.toString().contains("1 : T10 - Matriz"));
        assertTrue(printed.toString().contains("O número informado não existe, Continua? s/n"));
        assertEquals(List.of("001"), query("select node_id from sym_node_identity"));
        assertEquals(List.of("ns-dokumenti", "ns-enderecos", "ns-pessoas"), query("select trigger_id from sym_trigger order by 1"));

        // With the wrong password the stub answers 401. The launcher turns that into a
        // BadRequestException whose message holds the code and the stub's message.
        BadRequestException refused = assertThrows(BadRequestException.class,
                () -> sym("install", "--email", "demo@evdabex.example", "--pass", "errada"));
        assertTrue(refused.getMessage().contains("401 - Invalid e-mail or password"));
    }

    @Test
    void syncConfRewritesOnlyWhatChanged() throws Exception {
        sym("install", "--api_token", "token-tenant-10");
        // Each trigger's create_time is captured. An unchanged list after syncConf shows that an
        // identical configuration rewrites no trigger.
        List<String> created = query("select trigger_id || create_time from sym_trigger order by 1");

        sym("syncConf", "--api_token", "token-tenant-10");
        assertEquals(created, query("select trigger_id || create_time from sym_trigger order by 1"));

        // Only the second router's expression changes. The next syncConf must update
        // router_expression and keep the same three triggers.
        clientNode().getAsJsonArray("routers").get(1).getAsJsonObject().addProperty("expression", "RJ1=000;RJ5=000");
        sym("syncConf", "--api_token", "token-tenant-10");
        assertEquals(List.of("RJ1=000;RJ5=000"), query("select router_expression from sym_router where router_id = 'grp-to-target-rj'"));
        assertEquals(3, query("select trigger_id from sym_trigger").size());

        // With the node identity deleted, syncConf must register this node again as 001.
        sql("delete from sym_node_identity");
        sym("syncConf", "--api_token", "token-tenant-10");
        assertEquals(List.of("001"), query("select node_id from sym_node_identity"));
    }

    @Test
    void apiRefusalDeactivatesSync() throws Exception {
        sym("install", "--api_token", "token-tenant-10");
        // With ativo false, the stub refuses the tenant with 403. The launcher then disables sync
        // for node 001 and removes its sym_trigger rows and its database triggers.
        tenant10().addProperty("ativo", false);

        sym("syncConf", "--api_token", "token-tenant-10");
        assertEquals(List.of("0"), query("select sync_enabled from sym_node where node_id = '001'"));
        assertEquals(List.of(), query("select trigger_id from sym_trigger"));
        assertEquals(List.of(), query("select tgname from pg_trigger where tgrelid = 'ns.pessoas'::regclass and not tgisinternal"));

        // Sync is turned back on directly in the database. start still asks the API, turns sync
        // off again and leaves the engine stopped.
        sql("update sym_node set sync_enabled = 1 where node_id = '001'");
        ISymmetricEngine engine = sym("start", "--api_token", "token-tenant-10");
        assertEquals(List.of("0"), query("select sync_enabled from sym_node where node_id = '001'"));
        assertFalse(engine.isStarted());

        tenant10().remove("ativo"); // o stub responde 500
        // When the API call itself fails, start throws, and sync_enabled stays at the 0 set above.
        assertThrows(Exception.class, () -> sym("start", "--api_token", "token-tenant-10"));
        assertEquals(List.of("0"), query("select sync_enabled from sym_node where node_id = '001'"));
    }

    @Test
    void startSchedulesReloadsParentFirstAndStartsTheEngine() throws Exception {
        sym("install", "--api_token", "token-tenant-10");
        // Sync is disabled first, so the assert below shows that start turns it back on.
        sql("update sym_node set sync_enabled = 0 where node_id = '001'");

        ISymmetricEngine engine = sym("start", "--api_token", "token-tenant-10");

        assertTrue(engine.isStarted());
        assertEquals(List.of("1"), query("select sync_enabled from sym_node where node_id = '001'"));
        // Reload events go to node 000, with pessoas queued before enderecos in data_id order.
        // ns.configuracoes stays empty.
        assertEquals(List.of("pessoas 000", "enderecos 000"),
                query("select table_name || ' ' || node_list from sym_data where event_type = 'R' order by data_id"));
        assertEquals(List.of(), query("select valor from ns.configuracoes"));
    }

    @Test
    void rjdokumentRouterRoutesByOznrj() throws Exception {
        ISymmetricEngine engine = sym("install", "--api_token", "token-tenant-10");
        // The oznrj values cover a match, non-matching keys, null and an empty string.
        sql("insert into ns.dokumenti values (1, 'RJ1'), (2, 'RJ2'), (3, 'RJ9'), (4, null), (5, 'RJ3'), (6, '')");

        // route() runs routing once without starting the engine, so outgoing batches exist to
        // query below.
        engine.route();

        // Of the six rows, only id 1, with RJ1, reaches a batch for node 000.
        assertEquals(List.of("\"1\",\"RJ1\""), query("select d.row_data from sym_data d join sym_data_event e on e.data_id = d.data_id "
                + "join sym_outgoing_batch b on b.batch_id = e.batch_id where d.table_name = 'dokumenti' and b.node_id = '000'"));
    }

    @Test
    void commandLineOptionsOverrideTheEnginesPropertiesFile() throws Exception {
        Path engines = Files.createTempDirectory("engines");
        // A properties file for engine grp-001 sets external.id to 999. The launcher must still
        // use 001 from --external_id.
        Files.writeString(engines.resolve("grp-001.properties"), "external.id=999\n");
        System.setProperty("symmetric.engines.dir", engines.toString());
        try {
            assertEquals("001", sym("install", "--api_token", "token-tenant-10").getParameterService().getExternalId());
        } finally {
            // The property is cleared in finally, so other tests read engine properties from their
            // normal place.
            System.clearProperty("symmetric.engines.dir");
        }
    }

    @Test
    void uninstallDropsTriggersAndTables() throws Exception {
        sym("install", "--api_token", "token-tenant-10");

        sym("uninstall");

        // The Java literal becomes sym\_%, so the underscore matches only itself in LIKE, not any
        // character.
        assertEquals(List.of(), query("select tablename from pg_tables where tablename like 'sym\\_%'"));
        assertEquals(List.of(), query("select tgname from pg_trigger where tgrelid = 'ns.pessoas'::regclass and not tgisinternal"));
    }
}
