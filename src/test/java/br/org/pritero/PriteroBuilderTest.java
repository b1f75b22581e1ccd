/*
 * Exercises the static entry points of PriteroBuilder against a real compiler: building with two
 * given paths, building with paths stored through the setters, the error messages, building after
 * asking for the paths in dialogs, and building then executing. Each test writes its IL sources
 * into a fresh temporary folder with programa and compares results against paths derived from that
 * folder. The stored paths are static state in PriteroBuilder, so limparCaminhos clears them after
 * every test. Dialog tests start responder before the blocking call, and execution tests poll with
 * aguardar for a file written by the compiled program.
 */
package br.org.pritero;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.org.pritero.exception.BuildException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Testes dos jobs de PriteroBuilder com o pritero real (ilasm do Mono); os diálogos precisam de um
 * display (xvfb-run) e a execução, do cmd.exe de stubs/ no PATH.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PriteroBuilderTest {

    /**
     * Every build that is expected to succeed uses this compiler, so it must be installed at
     * exactly this path.
     */
    private static final String PRITERO = "/usr/bin/ilasm";

    /**
     * JUnit gives each test its own folder, so expected results such as pasta.resolve("ola.exe")
     * cannot collide between tests.
     */
    @TempDir
    Path pasta;

    /**
     * The two paths are static, so without this a value set in one test would leak into the next;
     * null is what the builder treats as not defined, as caminhoNaoDefinidoNomeiaSeuSetter shows.
     */
    @AfterEach
    void limparCaminhos() {
        PriteroBuilder.setPathFilePritero(null);
        PriteroBuilder.setPathFileBuild(null);
    }

    @Test
    void compilaComOsCaminhosInformados() throws Throwable {
        String il = programa("ola.il", null);
        // The expected output sits beside the source with its extension swapped, for example
        // .../ola.il becomes .../ola.exe.
        String exe = PriteroBuilder.build(PRITERO, il);
        assertEquals(pasta.resolve("ola.exe").toString(), exe);
        assertTrue(Files.exists(pasta.resolve("ola.exe")));

        // ponto no nome da pasta não é extensão
        assertEquals(pasta.resolve("v1.0/ola.exe").toString(), PriteroBuilder.build(PRITERO, programa("v1.0/ola", null)));

        // um pritero que escreve muito na saída de erro não trava a compilação
        Path ruidoso = pasta.resolve("ruidoso");
        // The script ignores its arguments, writes 200000 bytes to stderr and exits with 0, and
        // the expected result is the same exe path as the first build's; assertTimeoutPreemptively
        // runs the build on another thread and fails if it takes over 30 seconds.
        Files.write(ruidoso, "#!/bin/sh\nyes erro | head -c 200000 >&2\n".getBytes(UTF_8));
        // The script cannot be launched unless the executable bit is set, so the test stops here
        // if setting it fails.
        assertTrue(ruidoso.toFile().setExecutable(true));
        assertEquals(exe, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> PriteroBuilder.build(ruidoso.toString(), il)));
    }

    @Test
    void compilaComOsCaminhosDefinidos() throws Throwable {
        String il = programa("ola.il", null);
        Path exe = pasta.resolve("ola.exe");

        // buildWithPathFileToBuild takes only the compiler; the source comes from
        // setPathFileBuild.
        PriteroBuilder.setPathFileBuild(il);
        assertEquals(exe.toString(), PriteroBuilder.buildWithPathFileToBuild(PRITERO));
        // deleteIfExists returns true only when the file existed, so each step must produce the
        // exe anew.
        assertTrue(Files.deleteIfExists(exe));

        PriteroBuilder.setPathFileBuild(null);
        PriteroBuilder.setPathFilePritero(PRITERO);
        assertEquals(exe.toString(), PriteroBuilder.buildWithPathFilePritero(il));
        assertTrue(Files.deleteIfExists(exe));

        PriteroBuilder.setPathFileBuild(il);
        // The compiler stored on the earlier line is still set, so the no-argument build has both
        // paths.
        assertEquals(exe.toString(), PriteroBuilder.build());
        assertTrue(Files.exists(exe));
    }

    @Test
    void caminhoNaoDefinidoNomeiaSeuSetter() throws Throwable {
        PriteroBuilder.setPathFileBuild(programa("ola.il", null));
        // Each missing path yields a BuildException whose message names the setter to call; here
        // the compiler is missing, and in the next case the source is.
        assertTrue(assertThrows(BuildException.class, PriteroBuilder::build).getMessage().contains("setPathFilePritero"));

        PriteroBuilder.setPathFilePritero(PRITERO);
        PriteroBuilder.setPathFileBuild(null);
        assertTrue(assertThrows(BuildException.class, PriteroBuilder::build).getMessage().contains("setPathFileBuild"));
    }

    @Test
    void falhaDoPriteroEArquivosNaoEncontrados() throws Throwable {
        Path erro = pasta.resolve("erro.il");
        Files.write(erro, "isto não é IL {".getBytes(UTF_8));
        String il = erro.toString();
        // Invalid IL makes the compiler fail with exit code 1; only the start of the message is
        // fixed, so only the prefix is checked.
        String mensagem = assertThrows(BuildException.class, () -> PriteroBuilder.build(PRITERO, il)).getMessage();
        assertTrue(mensagem.startsWith("Erro ao gerar o arquivo .exe, exit code: 1"), mensagem);

        String ausente = pasta.resolve("ausente").toString();
        // A missing compiler and a missing source each give their own message, with the path
        // wrapped in single quotes.
        assertEquals("'" + ausente + "' Arquivo pritero.exe não encontrado.",
            assertThrows(BuildException.class, () -> PriteroBuilder.build(ausente, il)).getMessage());
        assertEquals("'" + ausente + "' Arquivo à compilar não encontrado.",
            assertThrows(BuildException.class, () -> PriteroBuilder.build(PRITERO, ausente)).getMessage());
    }

    @Test
    void compilaPerguntandoOsCaminhos() throws Throwable {
        String il = programa("ola.il", null);
        String priteroPadrao = pasta.resolve("pritero-padrao").toString();
        String ilPadrao = pasta.resolve("padrao.il").toString();
        // These defaults point to files that do not exist; the dialogs show them as initial text,
        // which responder records, while the typed answers are what gets compiled.
        PriteroBuilder.setPathFilePritero(priteroPadrao);
        PriteroBuilder.setPathFileBuild(ilPadrao);

        // responder must be running before buildAsking, which blocks until both dialogs are
        // answered, first the compiler and then the source.
        Future<List<String>> padroes = responder(PRITERO, il);
        assertEquals(pasta.resolve("ola.exe").toString(), PriteroBuilder.buildAsking());
        assertEquals(Arrays.asList(priteroPadrao, ilPadrao), padroes.get(30, SECONDS));
    }

    @Test
    void respostaCanceladaEmBrancoOuInexistente() throws Throwable {
        String il = programa("ola.il", null);

        // The cast makes the varargs array hold one null answer, meaning Cancel, instead of the
        // array itself being null.
        Future<?> resposta = responder((String) null);
        assertEquals("Favor informar o caminho do pritero.",
            assertThrows(BuildException.class, () -> PriteroBuilder.buildAskingPritero(il)).getMessage());
        // Waiting on the future rethrows any failure of the responder thread, such as no dialog
        // appearing.
        resposta.get(30, SECONDS);

        // A single space counts as a blank answer and is rejected like a cancel.
        resposta = responder(" ");
        assertEquals("Favor informar o caminho do arquivo para compilar.",
            assertThrows(BuildException.class, () -> PriteroBuilder.buildAskingFileBuilder(PRITERO)).getMessage());
        resposta.get(30, SECONDS);

        String ausente = pasta.resolve("ausente").toString();
        resposta = responder(ausente);
        // A missing compiler chosen in a dialog has different wording from the direct build's
        // message: "Arquivo do pritero.exe".
        assertEquals("'" + ausente + "' Arquivo do pritero.exe não encontrado.",
            assertThrows(BuildException.class, () -> PriteroBuilder.buildAskingPritero(il)).getMessage());
        resposta.get(30, SECONDS);
    }

    @Test
    void compilaEExecuta() throws Throwable {
        Path marca = pasta.resolve("marca.txt");
        // buildAndExecute does not wait for the program, so the marker file is the only proof that
        // it ran.
        PriteroBuilder.buildAndExecute(PRITERO, programa("marca.il", marca.toString()));
        aguardar(marca);
    }

    @Test
    void compilaEExecutaPerguntandoOArquivo() throws Throwable {
        Path marca = pasta.resolve("marca.txt");
        Future<?> resposta = responder(programa("marca.il", marca.toString()));
        PriteroBuilder.buildAndExecuteAskingFileBuilder(PRITERO);
        resposta.get(30, SECONDS);
        aguardar(marca);
    }

    /**
     * Escreve na pasta temporária um programa IL que, quando marca não é null, grava esse arquivo.
     */
    private String programa(String nome, String marca) throws IOException {
        String grava = marca == null ? ""
            : "    ldstr \"" + marca + "\"\n    ldstr \"ok\"\n"
                + "    call void [mscorlib]System.IO.File::WriteAllText(string, string)\n";
        Path il = pasta.resolve(nome);
        // Names with folders, such as "v1.0/ola", need their parent created first.
        Files.createDirectories(il.getParent());
        // The module declares a static main marked .entrypoint, which lets the compiler produce an
        // executable; with no marker, main just returns.
        Files.write(il, (".assembly extern mscorlib {}\n.assembly teste {}\n"
            + ".method static void main() cil managed\n{\n    .entrypoint\n" + grava + "    ret\n}\n").getBytes(UTF_8));
        return il.toString();
    }

    /**
     * Espera, por tempo limitado, que o programa iniciado pelo start grave o arquivo.
     */
    private static void aguardar(Path arquivo) throws InterruptedException {
        // Polls every 100 ms for at most 300 tries, about 30 seconds.
        for (int i = 0; i < 300 && !Files.exists(arquivo); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(arquivo), "o programa não gravou " + arquivo);
    }

    /**
     * Responde, de outra thread, aos próximos diálogos de entrada, uma resposta cada: digita a
     * resposta e pressiona OK, ou Cancelar quando a resposta é null. Retorna o texto padrão que
     * cada diálogo mostrou.
     */
    private static Future<List<String>> responder(String... respostas) {
        // Wrapping the work in a FutureTask lets the test read the recorded defaults, or get any
        // exception, through get.
        FutureTask<List<String>> tarefa = new FutureTask<>(() -> {
            List<String> padroes = new ArrayList<>();
            List<Window> respondidos = new ArrayList<>();
            for (String resposta : respostas) {
                JDialog dialogo = null;
                // Scans all windows every 100 ms and gives up with TimeoutException after 300
                // empty scans.
                for (int i = 0; dialogo == null; i++) {
                    for (Window janela : Window.getWindows()) {
                        // respondidos keeps a dialog that was already answered, but is still
                        // showing, from being answered a second time.
                        if (janela instanceof JDialog && janela.isShowing() && !respondidos.contains(janela)) {
                            dialogo = (JDialog) janela;
                        }
                    }
                    if (dialogo == null) {
                        if (i == 300) {
                            throw new TimeoutException("nenhum diálogo apareceu");
                        }
                        Thread.sleep(100);
                    }
                }
                respondidos.add(dialogo);
                List<Component> campos = new ArrayList<>();
                List<Component> botoes = new ArrayList<>();
                componentes(dialogo, campos, botoes);
                // The input dialog's first text field is taken as the answer field.
                JTextField campo = (JTextField) campos.get(0);
                // Swing components are touched on the event dispatch thread, and invokeAndWait
                // returns only after the click, so the search for the next dialog starts after
                // this one is answered.
                SwingUtilities.invokeAndWait(() -> {
                    padroes.add(campo.getText());
                    if (resposta != null) {
                        campo.setText(resposta);
                    }
                    // os botões do diálogo de entrada: OK e Cancelar, nesta ordem
                    ((AbstractButton) botoes.get(resposta != null ? 0 : 1)).doClick();
                });
            }
            return padroes;
        });
        // A daemon thread does not keep the JVM alive if no dialog appears and it is left hanging.
        Thread thread = new Thread(tarefa);
        thread.setDaemon(true);
        thread.start();
        return tarefa;
    }

    /**
     * Walks the component tree depth-first, in child order, collecting text fields and buttons;
     * that order is what puts OK at index 0 and Cancel at index 1.
     */
    private static void componentes(Container pai, List<Component> campos, List<Component> botoes) {
        for (Component filho : pai.getComponents()) {
            if (filho instanceof JTextField) {
                campos.add(filho);
            } else if (filho instanceof AbstractButton) {
                botoes.add(filho);
            } else if (filho instanceof Container) {
                componentes((Container) filho, campos, botoes);
            }
        }
    }

}
