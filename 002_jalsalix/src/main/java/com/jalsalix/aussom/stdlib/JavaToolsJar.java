/*
 * Builds a jar by gathering files from input directories and then from bundled jars into an
 * ordered in-memory map, with every entry passing through one funnel that applies include/exclude
 * globs, optional package relocation and either service-file merging or the duplicate strategy. A
 * manifest is then generated and written first, followed by the plain entries and finally the
 * merged service files. PrefixRemapper supplies the relocation rules to ASM for class bytecode and
 * rewrites resource paths and service names directly. The remaining public methods inspect or
 * extract existing jars, or edit one by reading all its file entries into memory and rewriting the
 * whole file.
 */
package com.jalsalix.aussom.stdlib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Jar builder and rewriter. It assembles a jar from directories and other jars,
 * can relocate class names and resources, merges service registrations, and can
 * read/extract/update an existing jar's entries.
 */
public class JavaToolsJar
{
	// Duplicate strategies
	public static final String DUP_FIRST = "first";
	/**
	 * Only "first" and "error" are tested in put; any other strategy string, this one included,
	 * lets a later entry overwrite an earlier one.
	 */
	public static final String DUP_LAST = "last";
	public static final String DUP_ERROR = "error";

	/**
	 * Matched case-insensitively when skipping input manifests, but only by exact key in
	 * writeEntries.
	 */
	private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";
	private static final String SERVICES_PREFIX = "META-INF/services/";

	/**
	 * Build spec used by {@link #build(Spec)}.
	 */
	public static class Spec
	{
		/**
		 * Directories are added before bundled jars, so under the "first" strategy a directory
		 * file wins over a same-named jar entry.
		 */
		public List<String> inputDirs = new ArrayList<String>();
		public String output;
		public String mainClass;
		public Map<String, String> manifest = new LinkedHashMap<String, String>();
		public List<String> classpath = new ArrayList<String>();
		/**
		 * An empty include list admits every name; excludes are checked after includes, so a name
		 * matching both is dropped.
		 */
		public List<String> includes = new ArrayList<String>();
		public List<String> excludes = new ArrayList<String>();
		public List<String> bundle = new ArrayList<String>();
		public String duplicates = DUP_FIRST;
		public boolean mergeServices = true;
		public boolean stripSignatures = true;
		/**
		 * Each rule is a {from, to} pair of dotted package names, tried in list order with the
		 * first match winning.
		 */
		public List<String[]> relocations = new ArrayList<String[]>();
	}

	/**
	 * Result of a build operation.
	 */
	public static class Result
	{
		public boolean success = true;
		public String jarPath;
		public int entryCount;
		public int jarsBundled;
		/**
		 * Set to the number of configured rules, not the number of entries actually rewritten.
		 */
		public int relocationsApplied;
		public String message = "";
	}

	/**
	 * Rewrites package prefixes in class names, class references (via ASM),
	 * resource paths under a relocated package, and matching service files.
	 */
	public static class PrefixRemapper extends Remapper
	{
		private final List<String[]> rules;

		public PrefixRemapper(List<String[]> rules)
		{
			this.rules = rules;
		}

		@Override
		public String map(String internalName)
		{
			// The prefix must be followed by "/" or match exactly, so with rule
			// {"com.foo","shade.foo"} "com/foo/Bar" becomes "shade/foo/Bar" while "com/foobar/X"
			// is left alone.
			for (String[] r : this.rules)
			{
				String from = r[0].replace('.', '/');
				String to = r[1].replace('.', '/');
				if (internalName.equals(from) || internalName.startsWith(from + "/"))
				{
					return to + internalName.substring(from.length());
				}
			}

			return internalName;
		}

		public String mapPath(String path)
		{
			for (String[] r : this.rules)
			{
				String from = r[0].replace('.', '/');
				String to = r[1].replace('.', '/');
				// Unlike map, an exact match is not renamed, since a resource path always has a
				// file name after the package; "com/foo/a.txt" becomes "shade/foo/a.txt".
				if (path.startsWith(from + "/"))
				{
					return to + path.substring(from.length());
				}
			}

			return path;
		}

		public String mapDotted(String name)
		{
			for (String[] r : this.rules)
			{
				// Used for service file names and provider lines, which use dots; "com.foo.Spi"
				// becomes "shade.foo.Spi".
				if (name.equals(r[0]) || name.startsWith(r[0] + "."))
				{
					return r[1] + name.substring(r[0].length());
				}
			}

			return name;
		}
	}

	/**
	 * Build a jar from the given spec.
	 */
	public static Result build(Spec spec) throws IOException
	{
		Result res = new Result();

		if (spec.output == null || spec.output.isEmpty())
		{
			throw new IOException("jar(): no output path was set.");
		}

		File outFile = new File(spec.output);
		File parent = outFile.getParentFile();
		if (parent != null && !parent.exists())
		{
			if (!parent.mkdirs())
			{
				throw new IOException("jar(): failed to create output directory '" + parent.getPath() + "'.");
			}
		}

		PrefixRemapper remapper = null;
		if (!spec.relocations.isEmpty())
		{
			remapper = new PrefixRemapper(spec.relocations);
		}

		// Both maps keep insertion order, which becomes the entry order in the written jar.
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		Map<String, List<String>> services = new LinkedHashMap<String, List<String>>();

		// Inputs first.
		for (String d : spec.inputDirs)
		{
			addTree(entries, new File(d), spec, remapper, services);
		}

		// Bundled jars.
		for (String j : spec.bundle)
		{
			addJar(entries, new File(j), spec, remapper, services);
			res.jarsBundled++;
		}

		// Input manifests were skipped while collecting, so this generated manifest is the only
		// one written.
		Manifest mf = buildManifest(spec);
		OutputStream fos = null;
		JarOutputStream jos = null;

		try
		{
			fos = new FileOutputStream(outFile);
			jos = new JarOutputStream(fos, mf);

			// The manifest (built above) counts as the first entry.
			res.entryCount = 1;

			for (Map.Entry<String, byte[]> e : entries.entrySet())
			{
				jos.putNextEntry(new ZipEntry(e.getKey()));
				// Entries read from files or jars always hold an array here, but a null value
				// would write an empty entry.
				if (e.getValue() != null)
				{
					jos.write(e.getValue());
				}
				jos.closeEntry();
				res.entryCount++;
			}

			// Merged service resources.
			for (Map.Entry<String, List<String>> e : services.entrySet())
			{
				jos.putNextEntry(new ZipEntry(e.getKey()));
				StringBuilder sb = new StringBuilder();
				for (String line : e.getValue())
				{
					// Providers are written one per line with a trailing newline, in first-seen
					// order.
					sb.append(line).append('\n');
				}
				jos.write(sb.toString().getBytes("UTF-8"));
				jos.closeEntry();
				res.entryCount++;
			}
		}
		finally
		{
			if (jos != null)
			{
				// Closing the jar stream also closes the file stream; the file stream is closed
				// alone only when the jar stream could not be created.
				jos.close();
			}
			else if (fos != null)
			{
				fos.close();
			}
		}

		res.jarPath = outFile.getAbsolutePath();
		res.relocationsApplied = spec.relocations.size();
		return res;
	}

	private static Manifest buildManifest(Spec spec)
	{
		Manifest mf = new Manifest();
		Attributes main = mf.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");

		if (spec.mainClass != null && !spec.mainClass.isEmpty())
		{
			main.put(Attributes.Name.MAIN_CLASS, spec.mainClass);
		}

		if (!spec.classpath.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			for (String cp : spec.classpath)
			{
				if (sb.length() > 0)
				{
					sb.append(' ');
				}
				sb.append(cp);
			}
			main.put(Attributes.Name.CLASS_PATH, sb.toString());
		}

		// These go in last, so a user key such as "Main-Class" replaces the value set above
		// (attribute names compare case-insensitively).
		for (Map.Entry<String, String> e : spec.manifest.entrySet())
		{
			main.put(new Attributes.Name(e.getKey()), e.getValue());
		}

		return mf;
	}

	private static void addTree(Map<String, byte[]> entries, File root, Spec spec, PrefixRemapper remapper,
	                            Map<String, List<String>> services) throws IOException
	{
		if (!root.exists())
		{
			throw new IOException("jar(): input directory '" + root.getPath() + "' does not exist.");
		}

		List<File> files = new ArrayList<File>();
		// If root is a plain file rather than a directory, listFiles yields null and nothing is
		// added.
		collect(root, files);

		for (File f : files)
		{
			String name = relativeName(root, f);
			if (MANIFEST_PATH.equalsIgnoreCase(name))
			{
				continue;
			}
			put(entries, name, readFile(f), spec, remapper, services);
		}
	}

	private static void collect(File dir, List<File> out)
	{
		// listFiles returns null for a non-directory or on an I/O error, which ends this branch
		// silently.
		File[] kids = dir.listFiles();
		if (kids == null)
		{
			return;
		}

		for (File k : kids)
		{
			if (k.isDirectory())
			{
				collect(k, out);
			}
			else
			{
				out.add(k);
			}
		}
	}

	private static String relativeName(File root, File f)
	{
		// With root /src and file /src/com/x/A.class this gives "com/x/A.class".
		String rp = Paths.get(root.getAbsolutePath()).relativize(Paths.get(f.getAbsolutePath())).toString();
		// Force forward slashes for jar entries.
		return rp.replace(File.separatorChar, '/');
	}

	private static void addJar(Map<String, byte[]> entries, File jarFile, Spec spec, PrefixRemapper remapper,
	                           Map<String, List<String>> services) throws IOException
	{
		if (!jarFile.exists())
		{
			throw new IOException("jar(): bundled jar '" + jarFile.getPath() + "' does not exist.");
		}

		JarFile jf = null;

		try
		{
			jf = new JarFile(jarFile);
			Iterator<JarEntry> it = jf.entries().asIterator();
			while (it.hasNext())
			{
				JarEntry je = it.next();
				// Directory entries are never copied; the output jar holds only file entries.
				if (je.isDirectory())
				{
					continue;
				}

				String name = je.getName();

				// Skip manifest and (optionally) signature material.
				if (MANIFEST_PATH.equalsIgnoreCase(name))
				{
					continue;
				}

				// Signatures from a bundled jar no longer match the merged contents, so they are
				// dropped unless stripping is turned off.
				if (spec.stripSignatures && isSignatureFile(name))
				{
					continue;
				}

				InputStream in = jf.getInputStream(je);
				byte[] data = readAll(in);
				// readAll leaves the stream open, so it is closed here.
				in.close();
				put(entries, name, data, spec, remapper, services);
			}
		}
		finally
		{
			if (jf != null)
			{
				jf.close();
			}
		}
	}

	private static boolean isSignatureFile(String name)
	{
		String upper = name.toUpperCase();
		if (!upper.startsWith("META-INF/"))
		{
			return false;
		}

		// The upper-case copy makes the test case-insensitive; only files directly named with
		// these suffixes under META-INF count.
		return upper.endsWith(".SF") || upper.endsWith(".DSA") || upper.endsWith(".RSA") || upper.endsWith(".EC");
	}

	private static void put(Map<String, byte[]> entries, String name, byte[] data, Spec spec, PrefixRemapper remapper,
	                        Map<String, List<String>> services) throws IOException
	{
		// Globs are tested against the original name, before any relocation renames it.
		if (!matches(name, spec))
		{
			return;
		}

		// Relocation.
		if (remapper != null)
		{
			// Class bytes are rewritten before the path, so references inside the class and its
			// own location move together.
			if (name.endsWith(".class"))
			{
				data = relocateClass(data, remapper);
				name = remapper.mapPath(name);
			}
			else if (name.startsWith(SERVICES_PREFIX))
			{
				String iface = name.substring(SERVICES_PREFIX.length());
				name = SERVICES_PREFIX + remapper.mapDotted(iface);
			}
			else
			{
				name = remapper.mapPath(name);
			}
		}

		// Service merge.
		if (spec.mergeServices && name.startsWith(SERVICES_PREFIX))
		{
			List<String> lines = services.get(name);
			if (lines == null)
			{
				lines = new ArrayList<String>();
				services.put(name, lines);
			}

			// Lines are split on any line break, trimmed, and blank or "#" lines dropped; a
			// provider already listed is not added twice.
			for (String line : new String(data, "UTF-8").split("\\R"))
			{
				String t = line.trim();
				if (t.isEmpty() || t.startsWith("#"))
				{
					continue;
				}

				if (remapper != null)
				{
					t = remapper.mapDotted(t);
				}

				if (!lines.contains(t))
				{
					lines.add(t);
				}
			}

			return;
		}

		// Conflict strategy for plain entries.
		if (entries.containsKey(name))
		{
			if (DUP_ERROR.equals(spec.duplicates))
			{
				throw new IOException("jar(): duplicate entry '" + name + "' and duplicates strategy is 'error'.");
			}

			if (DUP_FIRST.equals(spec.duplicates))
			{
				return;
			}
		}

		// Reached for a new name or when the strategy lets the later entry replace the earlier
		// one.
		entries.put(name, data);
	}

	private static byte[] relocateClass(byte[] data, PrefixRemapper remapper)
	{
		ClassReader reader = new ClassReader(data);
		// With flags 0 ASM copies existing frames and max sizes instead of recomputing them, which
		// remapping names does not invalidate.
		ClassWriter writer = new ClassWriter(0);
		reader.accept(new ClassRemapper(writer, remapper), 0);
		return writer.toByteArray();
	}

	private static boolean matches(String name, Spec spec)
	{
		if (!spec.includes.isEmpty() && !globMatch(name, spec.includes))
		{
			return false;
		}

		if (!spec.excludes.isEmpty() && globMatch(name, spec.excludes))
		{
			return false;
		}

		return true;
	}

	/**
	 * Match a path/name against a list of glob patterns.
	 */
	public static boolean globMatch(String name, List<String> globs)
	{
		for (String g : globs)
		{
			// The matcher is rebuilt for every pattern on every call; a name matches if any one
			// pattern matches.
			PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + g);
			if (m.matches(Paths.get(name)))
			{
				return true;
			}
		}

		return false;
	}

	private static byte[] readFile(File f) throws IOException
	{
		InputStream in = null;
		try
		{
			in = new FileInputStream(f);
			return readAll(in);
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
		}
	}

	/**
	 * Read all bytes from a stream.
	 */
	public static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int read;
		// Reads until end of stream; the caller owns and closes the stream.
		while ((read = in.read(buf)) != -1)
		{
			bos.write(buf, 0, read);
		}
		return bos.toByteArray();
	}

	/**
	 * List the entry names of a jar file.
	 */
	public static List<String> list(String jarPath) throws IOException
	{
		List<String> out = new ArrayList<String>();
		JarFile jf = null;
		try
		{
			jf = new JarFile(jarPath);
			Iterator<JarEntry> it = jf.entries().asIterator();
			while (it.hasNext())
			{
				// Unlike readEntries, directory entries are included in the listing.
				out.add(it.next().getName());
			}
		}
		finally
		{
			if (jf != null)
			{
				jf.close();
			}
		}
		return out;
	}

	/**
	 * Read a single entry's bytes from a jar.
	 */
	public static byte[] read(String jarPath, String entryName) throws IOException
	{
		JarFile jf = null;
		try
		{
			jf = new JarFile(jarPath);
			JarEntry je = jf.getJarEntry(entryName);
			if (je == null)
			{
				// A missing entry is reported as an error rather than returning null.
				throw new IOException("jarRead(): entry '" + entryName + "' not found in '" + jarPath + "'.");
			}

			InputStream in = jf.getInputStream(je);
			try
			{
				return readAll(in);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			if (jf != null)
			{
				jf.close();
			}
		}
	}

	/**
	 * Extract jar entries (optionally glob filtered) into a target directory.
	 */
	public static int extract(String jarPath, String destDir, List<String> globs) throws IOException
	{
		int count = 0;
		File dest = new File(destDir);
		if (!dest.exists())
		{
			if (!dest.mkdirs())
			{
				throw new IOException("jarExtract(): failed to create '" + destDir + "'.");
			}
		}

		JarFile jf = null;
		try
		{
			jf = new JarFile(jarPath);
			Iterator<JarEntry> it = jf.entries().asIterator();
			while (it.hasNext())
			{
				JarEntry je = it.next();
				if (je.isDirectory())
				{
					continue;
				}

				String name = je.getName();
				// A null or empty glob list extracts every file entry.
				if (globs != null && !globs.isEmpty() && !globMatch(name, globs))
				{
					continue;
				}

				File out = new File(dest, name);

				// Guard against path traversal.
				String destCanon = dest.getCanonicalPath();
				// The canonical form resolves "..", so an entry such as "../x" lands outside dest
				// and aborts the whole extraction; files already written stay.
				if (!out.getCanonicalPath().startsWith(destCanon + File.separator) && !out.getCanonicalPath().equals(destCanon))
				{
					throw new IOException("jarExtract(): entry '" + name + "' escapes the target directory.");
				}

				File p = out.getParentFile();
				if (p != null && !p.exists())
				{
					if (!p.mkdirs())
					{
						throw new IOException("jarExtract(): failed to create '" + p.getPath() + "'.");
					}
				}

				InputStream in = jf.getInputStream(je);
				OutputStream os = null;
				try
				{
					// An existing file at the target is overwritten.
					os = new FileOutputStream(out);
					byte[] buf = new byte[8192];
					int read;
					while ((read = in.read(buf)) != -1)
					{
						os.write(buf, 0, read);
					}
				}
				finally
				{
					in.close();
					if (os != null)
					{
						os.close();
					}
				}

				// Counts files written; skipped directories and filtered entries are not counted.
				count++;
			}
		}
		finally
		{
			if (jf != null)
			{
				jf.close();
			}
		}

		return count;
	}

	private static Map<String, byte[]> readEntries(String jarPath) throws IOException
	{
		Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
		JarFile jf = null;
		try
		{
			jf = new JarFile(jarPath);
			Iterator<JarEntry> it = jf.entries().asIterator();
			while (it.hasNext())
			{
				JarEntry je = it.next();
				if (je.isDirectory())
				{
					continue;
				}

				InputStream in = jf.getInputStream(je);
				try
				{
					// The manifest, if present, comes through as an ordinary entry and is
					// separated out again by writeEntries.
					out.put(je.getName(), readAll(in));
				}
				finally
				{
					in.close();
				}
			}
		}
		finally
		{
			if (jf != null)
			{
				jf.close();
			}
		}

		return out;
	}

	private static void writeEntries(String jarPath, Map<String, byte[]> entries) throws IOException
	{
		// Pull any existing manifest entry out so we can write it as the manifest.
		byte[] mfBytes = entries.remove(MANIFEST_PATH);
		Manifest mf;
		if (mfBytes != null)
		{
			mf = new Manifest(new ByteArrayInputStream(mfBytes));
		}
		else
		{
			// With no stored manifest a minimal one holding only Manifest-Version is written.
			mf = new Manifest();
			mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		}

		OutputStream fos = null;
		JarOutputStream jos = null;
		try
		{
			// The jar is rewritten in place at the same path it was read from.
			fos = new FileOutputStream(jarPath);
			jos = new JarOutputStream(fos, mf);

			for (Map.Entry<String, byte[]> e : entries.entrySet())
			{
				jos.putNextEntry(new ZipEntry(e.getKey()));
				jos.write(e.getValue());
				jos.closeEntry();
			}
		}
		finally
		{
			if (jos != null)
			{
				jos.close();
			}
			else if (fos != null)
			{
				fos.close();
			}
		}
	}

	/**
	 * Write (add or replace) a single entry in an existing jar.
	 *
	 * @param mustExist when true, the entry must already exist; when false the entry is added if missing.
	 */
	public static void put(String jarPath, String entryName, byte[] data, boolean mustExist) throws IOException
	{
		// The whole jar is loaded into memory, so cost grows with jar size rather than entry size.
		Map<String, byte[]> entries = readEntries(jarPath);

		if (mustExist && !entries.containsKey(entryName))
		{
			throw new IOException("jarReplace(): entry '" + entryName + "' not found in '" + jarPath + "'.");
		}

		// Replacing keeps the entry at its old position in the map order; a new entry is appended
		// at the end.
		entries.put(entryName, data);
		writeEntries(jarPath, entries);
	}

	/**
	 * Remove a single entry from an existing jar.
	 */
	public static void remove(String jarPath, String entryName) throws IOException
	{
		Map<String, byte[]> entries = readEntries(jarPath);

		if (!entries.containsKey(entryName))
		{
			throw new IOException("jarRemove(): entry '" + entryName + "' not found in '" + jarPath + "'.");
		}

		// Removing the manifest entry leads writeEntries to write a fresh minimal manifest.
		entries.remove(entryName);
		writeEntries(jarPath, entries);
	}
}
