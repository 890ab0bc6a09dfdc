/*
 * Runs the language server over standard input and output. The --tentative_start flag only prints
 * a line and returns before any server starts; otherwise logging is reset, the server is wired to
 * a client proxy, and the main thread blocks until the connection ends.
 */
package tordarex;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

public class StdioLauncher {
   public static void main(String[] args) throws ExecutionException, InterruptedException {
       for (String arg : args) {
           if ("--tentative_start".equals(arg)) {
               System.out.println("Tentative start successful. Exiting immediately.");
               return; // Exit immediately to confirm tentative start is successful
           }
       }

       // Reset removes the handlers installed from the logging configuration before the global
       // level is set.
       LogManager.getLogManager().reset();
       Logger globalLogger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
       globalLogger.setLevel(Level.ALL);

       startServer(System.in, System.out);
   }

   private static void startServer(final InputStream in, final OutputStream out) throws ExecutionException, InterruptedException {
       AMPLLanguageServer ls = new AMPLLanguageServer();
       Launcher<LanguageClient> l = LSPLauncher.createServerLauncher(ls, in, out);
       LanguageClient client = l.getRemoteProxy();
       // The server gets the client proxy before listening starts, so it can talk to the client
       // from the first message.
       ls.connect(client);
       Future<?> startListening = l.startListening();
       // Blocks until the listening future completes, which keeps the process alive for the whole
       // session.
       startListening.get();
   }
}
