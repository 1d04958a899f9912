import com.callevo.tgs.utils.CommonConstants;
import com.solvolia.ch.drm.tokenGenerator.impl.NDSDeviceTokenGeneratorImpl;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Generates a download token with the library and writes it to the given file, on one line as
 * signed decimal bytes separated by spaces, the form TokenGenerationDemoTest reads.
 * Run from the project root: java -cp "target/classes:target/lib/*" examples/GenerateToken.java token.txt
 */
public class GenerateToken {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.out.println("Usage: GenerateToken <tokenFile>");
			return;
		}
		NDSDeviceTokenGeneratorImpl generator = new NDSDeviceTokenGeneratorImpl();
		generator.setConfiguration(new PropertiesConfiguration(CommonConstants.NDS_CONFIG_PROPERTIES_FILE_PATH));

		long day = 24L * 60 * 60 * 1000;
		HashMap<String, String> extParams = new HashMap<String, String>();
		extParams.put("channel", "web");
		byte[] token = generator.generateToken(new Date(System.currentTimeMillis() + day), "user1", "euid-1234",
				"household-42", new HashSet<String>(Arrays.asList("1001", "1002")),
				CommonConstants.VOD_Download_Token_TYPE, "template-7", 2880, 1440,
				new Date(System.currentTimeMillis() + 30 * day), "tx-0001", 60, Boolean.TRUE, extParams);

		StringBuilder line = new StringBuilder();
		for (byte b : token) {
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(b);
		}
		PrintWriter out = new PrintWriter(args[0]);
		out.println(line);
		out.close();
		System.out.println("Token of " + token.length + " bytes written to " + args[0]);
	}
}
