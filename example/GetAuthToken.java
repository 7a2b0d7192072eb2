/*
 * Command-line program that builds a DordarenServerAuth from the first six arguments and prints
 * whatever getAuthToken returns for the user named by the last three.
 */
import com.dordaren.auth.DordarenException;
import com.dordaren.auth.DordarenServerAuth;

/**
 * Example: get an auth token for one user and print the server's reply
 */
public class GetAuthToken {
    /**
     * Run the example
     *
     * @param args authUrl caFile p12File p12Pass clientId clientSecret uid domain profile
     */
    public static void main(String[] args) {
        // Any count other than nine stops before any connection, with exit status 2; a
        // DordarenException gives status 1, and success returns with status 0.
        if (args.length != 9) {
            System.err.println("usage: GetAuthToken authUrl caFile p12File p12Pass clientId clientSecret uid domain profile");
            System.exit(2);
        }
        try {
            DordarenServerAuth auth = new DordarenServerAuth(args[0], args[1], args[2], args[3], args[4], args[5]);
            System.out.println(auth.getAuthToken(args[6], args[7], args[8]));
        } catch (DordarenException e) {
            // The exception's message goes to standard output, the same stream as a successful
            // reply.
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }
}
