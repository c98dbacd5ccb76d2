package com.ge.dspmicro.it.probe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.osgi.framework.BundleContext;

import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineCommand;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;

/**
 * J10 (get_available_logs, getlogs), J11 (uploadconfig), J12 (ipaddress): machine commands dispatched as the cloud
 * sends them, with the callback URLs of the cloud stand-in. Makes the data folder's logs and configuration files
 * first. Prints "J10 ...", "J11 ...", "J12 ..." lines: the command status and the failure reason.
 */
public class CloudCommandJobs {

	/**
	 * Milliseconds allowed for each service lookup before giving up.
	 */
	static final long WAIT = 15000;

	public static void run(BundleContext ctx) throws Exception {
		String cloud = System.getProperty("it.cloud");
		File data = new File(System.getProperty("predix.data.dir"));
		write(new File(data, "logs/machine.log"), "started\n");
		// Only the gzipped form of this log is written; the test expects its upload to carry the
		// decompressed text.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(mkdirs(new File(data, "logs/old/machine-1.log.gz"))))) {
			out.write("rotated line\n".getBytes(StandardCharsets.UTF_8));
		}
		// A file under logs that is not a log, and a log outside logs; the listing must show
		// neither, and the second is the target of the escape attempt.
		write(new File(data, "logs/notes.txt"), "not a log");
		write(new File(data, "outside.log"), "not under logs");
		write(new File(data, "configuration/machine/machine.cfg"), "polling=5\n");
		// A nested folder inside the configured folder; the uploaded zip must not contain it.
		write(new File(data, "configuration/machine/sub/ignored.cfg"), "nested\n");
		write(new File(data, "configuration/install/install.ini"), "version=1\n");

		Osgi.configure(ctx, "com.ge.dspmicro.predixcloud.identity",
				"com.ge.dspmicro.predixcloud.identity.uaa.token.url", cloud + "/oauth/token",
				"com.ge.dspmicro.predixcloud.identity.uaa.clientid", "device-cmds",
				"com.ge.dspmicro.predixcloud.identity.uaa.clientsecret", "cmds-secret",
				"com.ge.dspmicro.predixcloud.identity.deviceid", "dev-cmds",
				"com.ge.dspmicro.predixcloud.identity.mac", "02:00:00:00:00:10",
				"com.ge.dspmicro.predixcloud.identity.cloud.upload.url", cloud + "/upload/cloud");
		// The folders value is a String array, and the additional upload URL receives a second
		// copy of the zip.
		Osgi.configure(ctx, "com.ge.dspmicro.device.commandhandler.machine",
				"com.ge.dspmicro.device.commandhandler.machine.folders", new String[] {"configuration/machine"},
				"com.ge.dspmicro.device.commandhandler.machine.additional.upload.url", cloud + "/upload/extra");
		// The lookups before the first dispatch make sure the handler and the command components
		// are registered, so no command is dispatched before they exist.
		ICommandDispatcher dispatcher = Osgi.service(ctx, ICommandDispatcher.class, null, WAIT);
		Osgi.service(ctx, ICommandHandler.class, "(handler=com.ge.dspmicro.device.commandhandler.machine)", WAIT);
		for (String type : new String[] {"GetAvailableLogs", "GetIPAddressCommand"}) {
			Osgi.service(ctx, IMachineCommand.class,
					"(component.name=com.ge.dspmicro.commandhandler.machine.impl.commands." + type + ")", WAIT);
		}

		dispatch(dispatcher, "J10 list", "get_available_logs", null, System.getProperty("it.cb.logs"));
		dispatch(dispatcher, "J10 getlogs", "getlogs", "machine:/old/machine-1.log.gz", System.getProperty("it.cb.log"));
		dispatch(dispatcher, "J10 escape", "getlogs", "machine:/../outside.log", System.getProperty("it.cb.log"));
		dispatch(dispatcher, "J11 uploadconfig", "uploadconfig", null, null);
		Osgi.print("J11 zip left", new File(data, "appdata/temp/configs.zip").exists());
		dispatch(dispatcher, "J12 ipaddress", "ipaddress", null, System.getProperty("it.cb.ip"));
		dispatch(dispatcher, "J12 unknown", "ipaddress", null, cloud + "/callback/unknown");
	}

	static void dispatch(ICommandDispatcher dispatcher, String label, String command, String name, String url)
			throws Exception {
		// The inner command is embedded in the outer JSON as a string, so its quotes are escaped;
		// for example, getlogs with name n gives {\"Command\":\"getlogs\",\"name\":\"n\"}.
		String inner = "{\\\"Command\\\":\\\"" + command + "\\\"" + (name == null ? "" : ",\\\"name\\\":\\\"" + name + "\\\"") + "}";
		// The dispatcher writes the failure reason into this buffer.
		StringBuffer reason = new StringBuffer();
		Object status = dispatcher.dispatchCommand("{\"CommandHandlerType\":\"Machine\",\"Command\":\"" + inner + "\"}",
				url == null ? null : new URL(url), reason);
		// Newlines in the reason become spaces, so each result stays on one line, which is how
		// ItFramework.lines finds it.
		Osgi.print(label, status, reason.toString().replace('\n', ' '));
	}

	/**
	 * Creates the parent folders and returns the same file, so it can be used inline when opening
	 * or writing.
	 */
	static File mkdirs(File file) {
		file.getParentFile().mkdirs();
		return file;
	}

	static void write(File file, String text) throws Exception {
		Files.write(mkdirs(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
