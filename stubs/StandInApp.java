// Stand-in for the client or server app, which is not part of this project: it prints the JAR it
// runs from, its working directory, and each properties file named by spring.config.location.
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

public class StandInApp {

	public static void main(String[] args) throws Exception {
		System.out.println("app: " + new File(StandInApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName());
		System.out.println("dir: " + new File("").getAbsolutePath());
		for (String path : System.getProperty("spring.config.location", "").split(",")) {
			if (path.isEmpty()) continue;
			Properties props = new Properties();
			try (Reader in = new FileReader(path)) {
				props.load(in);
			}
			System.out.println(path + ": " + props);
		}
	}

}
