import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.webimport.ZWebImport;

import java.io.File;

/**
 * Downloads the URL given on the command line into FOLDER and prints the stored file's path, the
 * status code and the content type.
 */
public class ImportExample
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 2)
        {
            System.err.println("Usage: java -cp CLASSPATH example/ImportExample.java URL FOLDER");
            System.exit(2);
        }
        ZWebURLConnection connection = new ZWebURLConnection(false, null, 30000, null, 0, 0);
        ZWebImport webImport = new ZWebImport(args[0], "GET", "download", "CSV", args[1], null, 10L * 1024 * 1024, connection, 0, false, false, false, false);
        File file = webImport.downloadFile();
        System.out.println("Stored file: " + file.getAbsolutePath());
        System.out.println("Status code: " + webImport.getStatusCode());
        System.out.println("Content type: " + connection.getContentType());
    }
}
