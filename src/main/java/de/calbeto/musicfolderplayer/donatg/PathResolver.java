/*
 * Finds files on disk by name. Each added path is reduced to its file name, and the scan roots are
 * walked recursively, collecting regular files with that name. Each path is then matched to the
 * candidate whose absolute path shares the longest case-insensitive ending with it. Calls must
 * come in order: addScanRoot and addName, then resolve, then getResolved. Adding after resolve
 * throws, and reading before it throws. Entries whose top-level path component is in the ignore
 * set are skipped.
 */
package de.calbeto.musicfolderplayer.donatg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PathResolver {
	
	/**
	 * A TreeSet, so duplicate roots are scanned once and roots are walked in path order.
	 */
	private final Set<File> scanRoots = new TreeSet<File>();
	
	private boolean resolved = false;
	private final Map<String, ResolveEntry> entriesByName = new HashMap<String, ResolveEntry>();
	private final Map<String, List<File>> candidates = new HashMap<String, List<File>>();
	private final Set<String> names = new HashSet<String>(); 
	
	private Set<String> ignoredDirectories = defaultIgnoredDirectories(); 
	private long directoriesVisited = 0;
	
	private Set<String> defaultIgnoredDirectories(){
		Set<String> result = new TreeSet<String>();
		result.add("acct");
		result.add("cache");
		result.add("d");
		result.add("dev");
		result.add("etc");
		result.add("init");
		result.add("proc");
		result.add("root");
		result.add("sbin");
		result.add("sys");
		result.add("system");
		result.add("vendor");
		return result;		
	}

	/**
	 * Add a directory to scan for resolving.
	 * @param scanRoot directory to be scanned. Must be absolute.
	 */
	public void addScanRoot(File scanRoot){
		checkNotResolved();
		if (!scanRoot.isAbsolute()){
			throw new IllegalArgumentException("Scan root paths must be absolute.");
		}
		scanRoots.add(scanRoot);
	}
	
	/**
	 * Paths with the same file name share one candidate list. Adding the same path string twice
	 * replaces its entry.
	 */
	public void addName(String name){
		checkNotResolved();
		ResolveEntry e = new ResolveEntry(name);
		entriesByName.put(name, e);
		String filename = e.file.getName();
		candidates.put(filename, new ArrayList<File>(1));
		names.add(filename);
	}
	
	public void resolve(){
		scanRoots();
		assignResults();
		resolved = true;
	}
	
	private void scanRoots(){
		for (File scanRoot : this.scanRoots){
			scanDirectory(scanRoot);
		} 
	}
	
	private void scanDirectory(File dir){
		if (!dir.isDirectory()){
			throw new RuntimeException("ScanRoot must be a directory: " + dir);
		}
		File[] files;
		try {
			directoriesVisited++;
			files = dir.listFiles();
		} catch (Exception e) {
			System.err.println("Failed to list contents of directory " + dir + " --> ignoring.");
			return;			
		}
		// An unreadable directory lists as null and is skipped without a message.
		if (files == null){
			return;
		}
		for (File sub : files){
			// Checks the first component below the filesystem root: for /proc/1/status that is
			// proc. A scan root inside an ignored top-level directory therefore yields nothing.
			if (isIgnored(sub)){
				continue;
			}
			String name = sub.getName();			
			boolean isIntersting = sub.isFile() && this.names.contains(name);
			if (isIntersting){
				candidates.get(name).add(sub);
			}
			if (sub.isDirectory()){
				scanDirectory(sub);
			}			
		}
	}
	
	private boolean isIgnored(File f){
		String root = rootComponentName(f);
		return ignoredDirectories.contains(root);
	}
	
	private String rootComponentName(File f){
		File parent = f.getParentFile();
		while (parent != null && parent.getParentFile() != null){
			f = parent;
			parent = f.getParentFile();
		}
		return f.getName();
	}
	
	private void assignResults(){
		for (ResolveEntry e : entriesByName.values()){
			String fileName = e.file.getName();
			List<File> candidateList = candidates.get(fileName);
			// With no candidate, resolved stays null, and getResolved returns null for that name.
			if (candidateList.size() == 0){
				e.resolved = null;
			} else if (candidateList.size() == 1){
				e.resolved = candidateList.get(0);
			} else {
				e.resolved = bestMatch(e.file, candidateList);
			}
		}		
	}

	/**
	 * This method is invoked when n>1 resolved candidates are available
	 * for a given file.
	 * 
	 */
	private File bestMatch(File f, List<File> candidateList) {
		// The strict comparison keeps the earlier candidate, in scan order, when lengths tie.
		// Example: for /sdcard/Music/A/song.mp3, the candidate
		// /storage/emulated/0/Music/A/song.mp3 shares /music/a/song.mp3 (17 characters). The
		// candidate /storage/emulated/0/Music/B/song.mp3 shares only /song.mp3 (9), so the first
		// one wins.
		File best = null;
		int bestCommonSuffix = -1;
		for (File candidate : candidateList){
			int commonSuffix = commonSuffixLength(f, candidate);
			if (commonSuffix > bestCommonSuffix){
				best = candidate;
				bestCommonSuffix = commonSuffix;
			}
		}
		return best;
	}
	
	/** Returns the number of corresponding characters for two given file paths
	 *  when comparing from the filenames back to their respective root.
	 */
	private int commonSuffixLength(File f, File c){
		// We create the reversed path strings
		String fs = reversedPath(f);
		String cs = reversedPath(c);
		
		// determine the maximum length for lookup loop
		int maxLength = Math.min(cs.length(), fs.length());
		int result = 0;
		for (int i = 0; i < maxLength; i++){
			if (fs.charAt(i) == cs.charAt(i)){
				result++;
			} else {
				return result;
			}
		}
		return result;
	}
	
	private String reversedPath(File f){
		// Lowercasing and turning backslashes into slashes make the comparison ignore case and
		// separator style. getAbsolutePath resolves a relative name against the working directory.
		char[] chars = f.getAbsolutePath().toLowerCase().replace('\\', '/').toCharArray();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < chars.length; i++){
			b.append(chars[chars.length - i - 1]);
		}
		return b.toString();
	}
	
	
	public File getResolved(String name){
		if (!resolved){
			throw new RuntimeException("Invoke executeResolve before retrieving resolve results.");
		}
		// The name must be the exact string passed to addName.
		ResolveEntry e = entriesByName.get(name);
		return e.resolved;
	}
	
	private void checkNotResolved(){
		if (resolved){
			throw new RuntimeException("It is not allowed to add more files to resolve after resolving has been executed.");
		}
	}
	
	
	private static class ResolveEntry {
		private final File file;
		public File resolved;		
		
		public ResolveEntry(String name){			
			file = new File(name);			
		}
	}

}
