package tordarex.sampl;

/** An interface to the environment such as enviroment variables.
 * This class defines the default implementation that retrieves
 * environment variables using the {@link System#getenv(String)}
 * method.
 */
public class Environment {
	/** Gets the value of an environment variable. */
	public String getVariable(String name) {
		// Gives null when the variable is not set, as System.getenv does.
		return System.getenv(name);
	}

	/** Gets the current working directory. */
	public String getWorkingDir() {
		// Defaults to ".". License looks for its key file here last, after the other directories
		// it tries.
		return ".";
	}

	/** Gets the directory where the AMPL executable is located. */
	public String getBinDir() {
		return ".";
	}
}
