package com.sseworks.sp.product.coast.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;

/**
 * The client's registry of libraries (repository folders) as the server reported them at login
 * and in later PRODUCT notifications: system libraries (ids -1 .. -4), custom libraries (-5 and
 * below), user libraries (the user id) and the sub-libraries of each ("library/sub").
 */
public final class LibraryRegistry
{
	public static final LibraryInfo BASIC = Sys(-3);
	public static final LibraryInfo GLOBAL = Sys(-1);
	public static final LibraryInfo EXTENDED = Sys(-2);

	private static final LibraryRegistry INSTANCE = new LibraryRegistry();

	private final List<LibraryInfo> system = new ArrayList<LibraryInfo>();
	private final Map<String, LibraryInfo> custom = new LinkedHashMap<String, LibraryInfo>();
	private final List<LibraryInfo> user = new ArrayList<LibraryInfo>();
	private final Map<Integer, List<LibraryInfo>> subLibraries = new LinkedHashMap<Integer, List<LibraryInfo>>();

	private LibraryRegistry()
	{
		for (LibraryInfo l : LibraryInfo.SYS_LIBRARIES) { system.add(l); }
	}

	public static LibraryRegistry getInstance()
	{
		return INSTANCE;
	}

	private static LibraryInfo Sys(int id)
	{
		for (LibraryInfo l : LibraryInfo.SYS_LIBRARIES)
		{
			if (l.getId() == id) { return l; }
		}
		throw new IllegalStateException("No system library " + id);
	}

	/** Replaces the registry with the libraries of a product-info message. */
	public synchronized void update(List<LibraryInfo> libraries)
	{
		system.clear();
		for (LibraryInfo s : LibraryInfo.SYS_LIBRARIES) { system.add(s); }
		custom.clear();
		user.clear();
		subLibraries.clear();
		Map<String, Integer> topIds = new LinkedHashMap<String, Integer>();
		for (LibraryInfo l : libraries)
		{
			if (l == null || l.getSubLibraryName().length() > 0) { continue; }
			topIds.put(l.getName(), l.getId());
			if (l.getId() < 0 && l.getId() > -5)
			{
				if (!system.stream().anyMatch(s -> s.getId() == l.getId())) { system.add(l); }
			}
			else if (l.getId() <= -5)
			{
				custom.put(l.getName(), l);
			}
			else
			{
				user.add(l);
			}
		}
		for (LibraryInfo l : libraries)
		{
			if (l == null || l.getSubLibraryName().length() == 0) { continue; }
			Integer parent = topIds.get(l.getName());
			if (parent != null)
			{
				subLibraries.computeIfAbsent(parent, k -> new ArrayList<LibraryInfo>()).add(l);
			}
		}
	}

	/** The library (or sub-library) with this id, null if none. */
	public synchronized LibraryInfo findById(int id)
	{
		for (LibraryInfo l : listLibraries(true, true))
		{
			if (l.getId() == id) { return l; }
		}
		return null;
	}

	/** The top-level custom libraries by name. */
	public synchronized Map<String, LibraryInfo> getLibraryMap()
	{
		return new LinkedHashMap<String, LibraryInfo>(custom);
	}

	/** The sub-libraries of a library, null if it has none. */
	public synchronized LibraryInfo[] getSubLibraries(int parentId)
	{
		List<LibraryInfo> subs = subLibraries.get(parentId);
		return subs == null ? null : subs.toArray(new LibraryInfo[0]);
	}

	/**
	 * The custom and user libraries, with the system libraries and the sub-libraries when asked.
	 */
	public synchronized List<LibraryInfo> listLibraries(boolean withSystem, boolean withSubLibraries)
	{
		List<LibraryInfo> all = new ArrayList<LibraryInfo>();
		if (withSystem) { all.addAll(system); }
		all.addAll(custom.values());
		all.addAll(user);
		if (withSubLibraries)
		{
			for (List<LibraryInfo> subs : subLibraries.values()) { all.addAll(subs); }
		}
		return all;
	}
}
