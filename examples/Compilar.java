import br.org.pritero.PriteroBuilder;

/**
 * Exemplo: compila o arquivo IL informado com o pritero informado e imprime o caminho do
 * executável gerado.
 *
 * Uso: java -cp target/classes examples/Compilar.java /usr/bin/ilasm examples/hello.il
 */
public class Compilar {

    public static void main(String[] args) throws Throwable {
        System.out.println(PriteroBuilder.build(args[0], args[1]));
    }

}
