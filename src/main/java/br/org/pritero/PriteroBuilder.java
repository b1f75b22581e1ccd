package br.org.pritero;

import br.org.pritero.exception.BuildException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import javax.swing.JOptionPane;

public final class PriteroBuilder {

    /**
     * Shared by every call and null until set; the dialogs also show these as their default text.
     */
    private static String PATH_FILE_PRITERO = null;
    private static String PATH_FILE_TO_BUILD = null;

    private PriteroBuilder() {
    }

    public static void setPathFilePritero(String pathFilePritero) {
        PriteroBuilder.PATH_FILE_PRITERO = pathFilePritero;
    }

    public static void setPathFileBuild(String pathFileToBuild) {
        PriteroBuilder.PATH_FILE_TO_BUILD = pathFileToBuild;
    }

    /**
     * Compila arquivo IL em executável
     *
     * @param caminhoPRITERO = <b><i>"c:/pritero.exe"</i></b>
     * @param caminhoArquivoCompilar = <b><i>"c:/test.il"</i></b>
     * @return retorna caminho do arquivo executável gerado
     * @throws BuildException
     * @throws Exception
     */
    public static String build(String caminhoPRITERO, String caminhoArquivoCompilar) throws BuildException, Exception {
        return gerarArquivoExe(caminhoPRITERO, caminhoArquivoCompilar);
    }

    /**
     * Compila arquivo IL em executável, necessário informar através do metodo
     * setPathFileBuild qual o caminho do arquivo IL a ser compilado
     *
     * @param caminhoPRITERO = <b><i>"c:/pritero.exe"</i></b>
     * @return retorna caminho do arquivo executável gerado
     * @throws BuildException
     * @throws Exception
     */
    public static String buildWithPathFileToBuild(String caminhoPRITERO) throws BuildException, Exception {
        return gerarArquivoExe(caminhoPRITERO, PATH_FILE_TO_BUILD);
    }

    /**
     * Compila arquivo IL em executável, necessário informar através do metodo
     * setPathFilePritero qual o caminho para o Pritero.exe
     *
     * @param caminhoArquivoCompilar = <b><i>"c:/test.il"</i></b>
     * @return retorna caminho do arquivo executável gerado
     * @throws BuildException
     * @throws Exception
     */
    public static String buildWithPathFilePritero(String caminhoArquivoCompilar) throws BuildException, Exception {
        return gerarArquivoExe(PATH_FILE_PRITERO, caminhoArquivoCompilar);
    }

    /**
     * Questiona o caminho do arquivo PRITERO e qual o caminho do arquivo a ser
     * compilado em caixa de mensagens
     *
     * @return retorna caminho do arquivo executável gerado
     * @throws BuildException
     * @throws Exception
     */
    public static String buildAsking() throws BuildException, Exception {
        String caminhoPRITERO, caminhoArquivoCompilar;

        // The pritero path is asked for first; a cancel or missing file in either dialog aborts
        // before anything is compiled.
        caminhoPRITERO = getFilePRITERO();
        caminhoArquivoCompilar = getArquivoCompilar();

        return gerarArquivoExe(caminhoPRITERO, caminhoArquivoCompilar);
    }

    /**
     * Compila arquivo de acordo com pritero e caminho do arquivo a ser compilado,
     * <b>NECESSÁRIO</b> informar através do método setPathFilePritero e
     * setPathFileBuild
     *
     * @return retorna caminho do arquivo executável gerado
     * @throws BuildException
     * @throws Exception
     */
    public static String build() throws BuildException, Exception {
        return gerarArquivoExe(PATH_FILE_PRITERO, PATH_FILE_TO_BUILD);
    }

    /**
     * Compila e executa o arquivo, de acordo com pritero e caminho do arquivo do
     * através de caixas de mensagens
     *
     * @throws BuildException
     * @throws Exception
     */
    public static void buildAndExecuteAsking() throws BuildException, Exception {
        String caminhoPRITERO, caminhoArquivoCompilar;

        caminhoPRITERO = getFilePRITERO();
        caminhoArquivoCompilar = getArquivoCompilar();

        execExe(gerarArquivoExe(caminhoPRITERO, caminhoArquivoCompilar));
    }

    /**
     * Compila e executa o arquivo, <b>NECESSÁRIO</b> informar através do método
     * setPathFilePritero e setPathFileBuild
     *
     * @throws BuildException caso ocorra algum erro de compilação do
     * PRITERO.exe
     * @throws Exception
     */
    public static void buildAndExecute() throws BuildException, Exception {
        execExe(gerarArquivoExe(PATH_FILE_PRITERO, PATH_FILE_TO_BUILD));
    }

    /**
     * Questiona o caminho do arquivo a ser compilado e o compila com o pritero
     * informado
     *
     * @param caminhoPRITERO
     * @return caminho do arquivo executável
     * @throws BuildException
     * @throws Exception
     */
    public static String buildAskingFileBuilder(String caminhoPRITERO) throws BuildException, Exception {
        String caminhoArquivoCompilar = getArquivoCompilar();
        return gerarArquivoExe(caminhoPRITERO, caminhoArquivoCompilar);
    }

    /**
     * Questiona o caminho do arquivo pritero.exe e compila o arquivo informado
     *
     * @param caminhoArquivoCompilar
     * @return caminho do arquivo executável
     * @throws BuildException
     * @throws Exception
     */
    public static String buildAskingPritero(String caminhoArquivoCompilar) throws BuildException, Exception {
        String caminhoPRITERO = getFilePRITERO();
        return gerarArquivoExe(caminhoPRITERO, caminhoArquivoCompilar);
    }

    /**
     * Questiona o caminho do arquivo a ser compilado, compila e executa
     *
     * @param caminhoPRITERO
     * @throws BuildException
     * @throws Exception
     */
    public static void buildAndExecuteAskingFileBuilder(String caminhoPRITERO) throws BuildException, Exception {
        String caminhoArquivoCompilar = getArquivoCompilar();
        execExe(gerarArquivoExe(caminhoPRITERO, caminhoArquivoCompilar));
    }

    /**
     * Questiona o caminho do arquivo pritero.exe, compila e executa
     *
     * @param caminhoArquivoCompilar
     * @throws BuildException
     * @throws Exception
     */
    public static void buildAndExecuteAskingPritero(String caminhoArquivoCompilar) throws BuildException, Exception {
        String caminhoPRITERO = getFilePRITERO();
        execExe(gerarArquivoExe(caminhoPRITERO, caminhoArquivoCompilar));
    }

    /**
     * Compila e executa o arquivo
     *
     * @param caminhoPRITERO pritero.exe<br>
     * (exemplo: <b><i>C:/Windows/Microsoft.NET/Framework/v2.0.50727/pritero.exe</i></b>)
     * <br> (caso necessário baixe o PRITERO)
     * @param caminhoArquivoCompilar
     * (exemplo: <b><i>C:/Labs/test.il</i></b>)
     */
    public static void buildAndExecute(String caminhoPRITERO, String caminhoArquivoCompilar) throws BuildException,
        Exception {
        execExe(gerarArquivoExe(caminhoPRITERO, caminhoArquivoCompilar));
    }

    /**
     * Runs the batch file copied from the exec.bat resource through cmd start, passing the
     * generated .exe path as its argument. Runs only after gerarArquivoExe returned, so only after
     * a zero exit code from pritero.
     */
    private static void execExe(String arquivoExe) throws BuildException, Exception {
        exec(new String[] {"cmd.exe", "/c", "start", createBatchFile(), arquivoExe});
    }

    private static String getFilePRITERO() throws BuildException {

        // Questiona qual o caminho do arquivo pritero.exe
        String caminhoPRITERO = JOptionPane.showInputDialog("Caminho do arquivo pritero.exe:", PATH_FILE_PRITERO);
        // showInputDialog returns null when the dialog is cancelled; blank input is rejected the
        // same way.
        if ((caminhoPRITERO == null) || (caminhoPRITERO.trim().isEmpty())) {
            throw new BuildException("Favor informar o caminho do pritero.");

        } else {
            // verificar arquivo caminho informado
            verificarArquivoExiste(caminhoPRITERO, "Arquivo do pritero.exe não encontrado.");

            // retorna caminho do arquivo pritero.exe
            return caminhoPRITERO;
        }

    }

    private static String getArquivoCompilar() throws BuildException {
        // Questiona sobre caminho do arquivo que deseja compilar
        String caminhoArquivoCompilar = JOptionPane.showInputDialog("Arquivo para compilar:", PATH_FILE_TO_BUILD);
        if ((caminhoArquivoCompilar == null) || (caminhoArquivoCompilar.trim().isEmpty())) {
            throw new BuildException("Favor informar o caminho do arquivo para compilar.");

        } else {
            // verificar arquivo caminho informado
            verificarArquivoExiste(caminhoArquivoCompilar, "Arquivo para compilar informado não encontrado.");

            // retorna caminho do arquivo
            return caminhoArquivoCompilar;
        }

    }

    private static void verificarArquivoExiste(String arquivo, String errorMessage) throws BuildException {
        File file = new File(arquivo);

        if (!file.exists()) {
            throw new BuildException("'" + arquivo + "' " + errorMessage);
        }
    }

    /**
     * Null paths are rejected before verificarArquivoExiste, because new File(null) would throw
     * NullPointerException rather than BuildException.
     */
    private static String gerarArquivoExe(String caminhoPRITERO, String caminhoArquivoCompilar) throws BuildException,
        Exception {
        if (caminhoPRITERO == null) {
            throw new BuildException(
                "caminho PRITERO não pode ser nulo (utilize o método setPathFilePritero) para indicar o caminho do PRITERO.exe");
        } else if (caminhoArquivoCompilar == null) {
            throw new BuildException(
                "caminho do arquivo à compilar não pode ser nulo (utilize o método setPathFileBuild) para indicar o caminho do arquivo");
        } else {
            verificarArquivoExiste(caminhoPRITERO, "Arquivo pritero.exe não encontrado.");

            // verificar arquivo caminho informado
            verificarArquivoExiste(caminhoArquivoCompilar, "Arquivo à compilar não encontrado.");

            // Assigned only when exec returns normally. When exec throws BuildException, this is
            // still empty; the exit code and pritero's output come in that exception's message.
            String saida = "";
            try {

                saida = exec(new String[] {caminhoPRITERO, caminhoArquivoCompilar});

                // armazena extensao do arquivo, ex: .il
                int ponto = caminhoArquivoCompilar.lastIndexOf('.');
                // Both separators are checked so that a dot in a folder name is not taken as the
                // extension.
                int separador = Math.max(caminhoArquivoCompilar.lastIndexOf('/'),
                    caminhoArquivoCompilar.lastIndexOf('\\'));
                // "C:/Labs/test.il" gives ".il" and then "C:/Labs/test.exe". "C:/v1.0/test" gives
                // "" because the dot comes before the last separator, so the result is
                // "C:/v1.0/test.exe". The returned path is never checked for existence.
                String extensao = ponto > separador ? caminhoArquivoCompilar.substring(ponto) : "";

                return caminhoArquivoCompilar.substring(0, caminhoArquivoCompilar.length() - extensao.length())
                    + ".exe";
            } catch (BuildException e) {
                throw new BuildException("Erro ao gerar o arquivo .exe, exit code: " + e.getMessage() + "\n" + saida);
            } catch (Exception ex) {
                // Other exceptions pass through unchanged.
                throw ex;
            }
        }
    }

    /**
     * Returns the process's output, with its error stream merged in. A non-zero exit code becomes a
     * BuildException whose message is that code and then the output, for example "1\n...".
     */
    private static String exec(String[] command) throws BuildException, IOException, InterruptedException {

        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getOutputStream().close();

        BufferedReader bReader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));

        String line = null;

        StringBuilder output = new StringBuilder();

        // Output is read to the end before waitFor, so the child is not left blocked on a full
        // output pipe.
        while ((line = bReader.readLine()) != null) {
            output.append(line + "\n");
        }
        bReader.close();

        if (p.waitFor() != 0) {
            // Once the process has exited, waitFor returns the same exit code again.
            throw new BuildException(p.waitFor() + "\n" + output);
        } else {
            return output.toString();
        }
    }

    /**
     * Always uses the fixed path C:\temp\exec_pritero.bat and rewrites it from the exec.bat resource
     * on every call. The resource is looked up relative to the br/org/pritero package.
     */
    private static String createBatchFile() throws IOException {
        File pathTmp;
        File tmp;

        pathTmp = new File("C:\\temp");
        tmp = new File("C:\\temp\\exec_pritero.bat");

        if (!tmp.exists()) {
            // mkdir only returns false if C:\temp already exists, so this is harmless on later
            // runs.
            pathTmp.mkdir();
            tmp.createNewFile();
        }

        try (
            ReadableByteChannel channel = Channels.newChannel(PriteroBuilder.class.getResourceAsStream("exec.bat"));
            FileChannel fileChannel = new RandomAccessFile(tmp, "rw").getChannel();) {
            ByteBuffer bb = ByteBuffer.allocate(1024);

            // Copies in 1024-byte chunks. flip prepares the filled bytes for writing, and clear
            // resets the buffer for the next read.
            while (channel.read(bb) > 0) {
                bb.flip();
                fileChannel.write(bb);
                bb.clear();
            }
            // drops what an older, longer file left past the copied bytes
            fileChannel.truncate(fileChannel.position());
        }

        tmp.setExecutable(true);
        return tmp.getAbsolutePath();
    }

}
