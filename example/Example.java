import com.hc360.config.ConfigureCentreHelper;
import com.hc360.config.ConfigureCentreNotify;
import com.hc360.config.SecretKeyHelper;
import com.hc360.config.TrustListHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * README's example: reaches the configure centre at the host and port given as arguments (the
 * stand-in on stubs/data), prints a config file, its updates, the key set, a public key and a
 * trust list, then stays up.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Set before the first call below: once the first service is built, later changes of
		// address are not taken up.
		ConfigureCentreHelper.setConfigureCentreDoamin(args[0]);
		ConfigureCentreHelper.setConfigureCentrePort(args[1]);

		// Gives null when neither the centre nor a disk copy holds the file.
		byte[] data = ConfigureCentreHelper.downloadConfig("demo.app", "app.properties");
		System.out.println("demo.app/app.properties:\n" + new String(data, StandardCharsets.UTF_8));
		ConfigureCentreHelper.addListener("demo.app", "app.properties", new ConfigureCentreNotify() {
			@Override
			public void notifyUpdate(String systemName, String fileName) {
				// The listener gets only names; downloadConfig then gives the pushed content.
				byte[] update = ConfigureCentreHelper.downloadConfig(systemName, fileName);
				System.out.println("updated " + systemName + "/" + fileName + ":\n" + new String(update, StandardCharsets.UTF_8));
			}
		});

		System.out.println("key set of demo.app: " + Arrays.toString(SecretKeyHelper.getSecretKey("demo.app", "demo-password", null)));
		System.out.println("public key of demo.partner: " + SecretKeyHelper.getPublicKey("demo.partner"));
		System.out.println("trust list of demo.app: " + TrustListHelper.getTrustList("demo.app"));
		System.out.println("waiting for updates of demo.app/app.properties (Ctrl-C ends)");
		// Never returns, so the process stays up for pushes until it is killed.
		Thread.currentThread().join();
	}
}
