package com.sseworks.sp.product.coast.client;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.product.ProductInfo;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;
import com.sseworks.sp.product.coast.comm.xml.session.config.TsGroup;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;
import com.sseworks.sp.product.coast.testcase.LauncherInterface;

/**
 * Loads the test-case plug-ins: the server names, for each test-case type, the jar it serves and
 * the launcher class in it. After login the jars are downloaded in the background; a launcher is
 * made by loading its class from the jar with a URLClassLoader.
 */
public final class JarLoader
{
	public static final int DOWNLOAD_TIMEOUT = 60 * 1000;

	private static final JarLoader INSTANCE = new JarLoader();

	private final Map<String, ProductInfo.TestCaseType> types = new LinkedHashMap<String, ProductInfo.TestCaseType>();
	/** Downloaded jars by remote path. */
	private final Map<String, File> jars = new LinkedHashMap<String, File>();
	private final Map<String, URLClassLoader> loaders = new LinkedHashMap<String, URLClassLoader>();
	private File cacheDir;
	private Thread loader;

	private JarLoader()
	{
	}

	public static JarLoader getInstance()
	{
		return INSTANCE;
	}

	/** Takes the test-case types the server named and downloads their jars in the background. */
	public synchronized void start(List<ProductInfo.TestCaseType> testCaseTypes)
	{
		for (ProductInfo.TestCaseType t : testCaseTypes)
		{
			if (t != null && t.type != null) { types.put(t.type, t); }
		}
		final List<ProductInfo.TestCaseType> todo = new ArrayList<ProductInfo.TestCaseType>(types.values());
		loader = new Thread("JarLoader")
		{
			@Override
			public void run()
			{
				for (ProductInfo.TestCaseType t : todo)
				{
					String error = download(t.jar);
					if (error != null) { ActionLog.log("JarLoader: " + t.type + ": " + error); }
				}
			}
		};
		loader.setDaemon(true);
		loader.start();
	}

	/** True while the jars named at login are still being downloaded. */
	public synchronized boolean isLoading()
	{
		return loader != null && loader.isAlive();
	}

	/**
	 * A new launcher for the type of a test case, null if the type is unknown or its jar or class
	 * cannot be loaded (the reason is logged).
	 * @param parent the class loader above the jar's, null for the one of this class
	 */
	public LauncherInterface loadLauncher(ClassLoader parent, ScriptInfo script)
	{
		ProductInfo.TestCaseType t;
		synchronized (this)
		{
			t = types.get(script.getType());
		}
		if (t == null)
		{
			ActionLog.log("JarLoader: no jar for test case type " + script.getType());
			return null;
		}
		try
		{
			return newLauncher(parent, t);
		}
		catch (Exception | LinkageError e)
		{
			ActionLog.log("JarLoader: " + t.type + ": " + e);
			return null;
		}
	}

	/**
	 * Gives every test case of a session model that has no launcher yet its launcher.
	 * @return null when all are loaded, otherwise the reasons
	 */
	public String load(SessionModel model)
	{
		StringBuilder errors = new StringBuilder();
		for (TsGroup group : model.getTsGroups())
		{
			List<ScriptInfo> scripts = new ArrayList<ScriptInfo>(group.getScripts());
			scripts.addAll(group.getTestCases());
			for (ScriptInfo s : scripts)
			{
				if (s == null || s.getLauncher() != null) { continue; }
				LauncherInterface li = loadLauncher(null, s);
				if (li == null)
				{
					errors.append("Unable to load the launcher of test case ").append(s.getName())
							.append(" (type ").append(s.getType()).append(")\n");
				}
				else
				{
					s.setLauncher(li);
				}
			}
		}
		return errors.length() == 0 ? null : errors.toString().trim();
	}

	private LauncherInterface newLauncher(ClassLoader parent, ProductInfo.TestCaseType t) throws Exception
	{
		String error = download(t.jar);
		if (error != null) { throw new IOException(error); }
		URLClassLoader cl;
		synchronized (this)
		{
			String key = t.jar + "|" + System.identityHashCode(parent);
			cl = loaders.get(key);
			if (cl == null)
			{
				URL url = jars.get(t.jar).toURI().toURL();
				cl = new URLClassLoader(new URL[] { url }, parent != null ? parent : JarLoader.class.getClassLoader());
				loaders.put(key, cl);
			}
		}
		Class<?> c = Class.forName(t.launcher, true, cl);
		return (LauncherInterface) c.getDeclaredConstructor().newInstance();
	}

	/** Downloads a jar once into the local cache; null on success, else the reason. */
	private String download(String remotePath)
	{
		if (remotePath == null) { return "no jar named"; }
		synchronized (this)
		{
			if (jars.containsKey(remotePath)) { return null; }
		}
		ClientConnection cc = ClientConnection.getInstance();
		if (cc == null) { return "not connected"; }
		try
		{
			File local;
			synchronized (this)
			{
				if (cacheDir == null)
				{
					cacheDir = Files.createTempDirectory("ls-tcl-testcases").toFile();
					cacheDir.deleteOnExit();
				}
				local = new File(cacheDir, jars.size() + "-" + new File(remotePath).getName());
			}
			ServerResponse r = cc.downloadFile(remotePath, local.getAbsolutePath(), DOWNLOAD_TIMEOUT);
			if (r == null) { return "download of " + remotePath + " failed: " + cc.getLastError(); }
			if (r.getStatus() != 200 || !local.isFile())
			{
				return "download of " + remotePath + " failed: " + r.getStatus() + ":" + r.getMessage();
			}
			local.deleteOnExit();
			synchronized (this)
			{
				jars.put(remotePath, local);
			}
			return null;
		}
		catch (IOException e)
		{
			return "download of " + remotePath + " failed: " + e.getMessage();
		}
	}
}
