/*
 * Tests the App launcher in two ways: as a separate JVM, checking its exit code and combined
 * output, and in-process, through buildOptions and executeWithOptions. The third test assigns the
 * static App.ENV and then changes the static URL base through options, so both values outlast the
 * test.
 */
package br.com.evdabex.symnsj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.junit.jupiter.api.Test;

class AppTest {

    // O launcher num processo próprio, como o usuário o chama.
    static Process sym(String... args) throws Exception {
        // Four slots come before the arguments: the java binary of the running JVM, -cp, this
        // test's class path and App's class name, so App runs as it would from a shell.
        String[] command = new String[args.length + 4];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = App.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // redirectErrorStream merges stderr into getInputStream, so the tests find error messages
        // in the same text as normal output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.waitFor();
        return process;
    }

    @Test
    void helpPrintsEveryOption() throws Exception {
        Process process = sym("--help");

        String out = new String(process.getInputStream().readAllBytes());
        // --help ends the launcher with exit code 2, not 0.
        assertEquals(2, process.exitValue());
        assertTrue(out.contains("usage: sym"));
        assertTrue(out.contains("--api_token <arg>") && out.contains("--service_url <arg>") && out.contains("--multiple <arg>"));
    }

    @Test
    void optionWithEmptyValueStopsTheLauncher() throws Exception {
        // An empty string given to --db_user stops the launcher with exit code 1 before the
        // install command runs.
        Process process = sym("--db_user", "", "--multiple", "true", "install");

        assertEquals(1, process.exitValue());
        assertTrue(new String(process.getInputStream().readAllBytes()).contains("A opção db.user deve ser passada com um valor!"));
    }

    @Test
    void qaPicksDirectoryAndTargetNodeAndServiceUrlOverridesTheDirectory() throws Exception {
        // Each row holds a --qa value, the URL base it selects and the target node id. The last
        // row shows that an unknown value such as x gives the same result as 0.
        String[][] envs = { { "0", "https://directory.example", "000" }, { "1", "https://dir-qa.example", "QA01" },
                { "2", "https://dir-dev.example", "DEV01" }, { "x", "https://directory.example", "000" } };
        for (String[] env : envs) {
            App.ENV = ServiceEnviromment.fromString(env[0]);
            assertEquals(env[1], App.getURLBase());
            assertEquals(env[2], new Symmetric(null, null).getTargetId());
        }

        App app = new App("sym", "", "Launcher.Option.");
        Options options = new Options();
        app.buildOptions(options);
        String[] args = { "--qa", "1", "--service_url", "http://127.0.0.1:9", "--multiple", "true", "--db_url", LauncherTest.DB_URL,
                "--db_user", "sym", "--db_password", "sym", "--group_id", "grp", "--external_id", "001", "--api_token", "t", "syncConf" };
        // The command is expected to throw IOException. The asserts below show that --service_url
        // had already replaced the directory URL and that --qa 1 had already chosen QA01.
        assertThrows(IOException.class, () -> app.executeWithOptions(new PosixParser().parse(options, args)));
        assertEquals("http://127.0.0.1:9", App.getURLBase());
        assertEquals("QA01", new Symmetric(null, null).getTargetId());
    }
}
