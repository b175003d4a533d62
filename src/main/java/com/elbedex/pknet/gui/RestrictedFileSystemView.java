package com.elbedex.pknet.gui;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * A FileSystemView for the FileChooser whose default directory can be
 * specified explicitly.
 */

public class RestrictedFileSystemView 
extends FileSystemView
{

	private File directory;
	private static final String strings[]=               { // 0 - 6 
	  /* 0 */ decode(""),
	  /* 1 */ decode(""),
	  /* 2 */ decode(""),
	  /* 3 */ decode(""),
	  /* 4 */ decode(""),
	  /* 5 */ decode(""),
	  /* 6 */ decode(""),
	};
	private static final String newFolderPattern =
		UIManager.getString(decode(""));
	/**
	 * Reveals a string stored XOR-masked in the class.
	 */
	private static String decode(String value)
	{
	  char[] chars = value.toCharArray();
	  for(int i = 0; i < chars.length; i++)
	  {
	    int mask;
	    switch (i % 5)
	    {
	      case 0: mask = 118; break;
	      case 1: mask = 83; break;
	      case 2: mask = 96; break;
	      case 3: mask = 95; break;
	      default: mask = 41; break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	  }
	  return new String(chars).intern();
	}
	/**
	 * creates the fs view with a default directory
	 */
	public RestrictedFileSystemView(){
	  this(null);
	}
	/**
	 * creates the fs view with a specified default directory
	 * @param newDirectory the default directory of the view
	 */
	public RestrictedFileSystemView(File newDirectory){
	  this.directory = newDirectory;
	}
	/**
	 * Checks whether the specified file is one of the file system roots
	 * @param file the file to check
	 * @return true if the file is a root
	 */
	public boolean isRoot(File file)
	{
	  if (file != null && file.isAbsolute())
	  {
	    File[] roots = getRoots();
	    for(int i = 0; i < roots.length; i++)
	    {
	      if (roots[i].equals(file)) return true;
	    }
	    return false;
	  }
	  return false;
	}
	/**
	 * @param file the file to check
	 * @return true if the file can be a traversable, false otherwise
	 */
	public Boolean isTraversable(File file){
	  return file.isDirectory();
	}
	/**
	 * @param file the file/directory to check
	 * @return the display name of the file/directory
	 */
	public String getSystemDisplayName(File file)
	{
	  String retval = null;
	  if (file != null)
	  {
	    if(isRoot(file))
	    {
	      return file.getAbsolutePath();
	    }
	    retval = file.getName();
	  }
	  return retval;
	}
	/**
	 * Shall return the os-type of the filesystem the view is looking at.
	 * This view does not provide it.
	 * 
	 * @param file - the file to check
	 * @return always null
	 */
	public String getSystemTypeDescription(File file){
	  return null;
	}
	/**
	 * @param file the file to chech
	 * @return the icon relative to the specified file
	 */
	public Icon getSystemIcon(File file){
	  if(file == null) return null;
	  return UIManager.getIcon
		(file.isDirectory() ? strings[0] : strings[1]);
	}
	/**
	 * Checks if the first specified file is parent of the second.
	 * @param folder parent of the second file
	 * @param file the file whose parent is checked
	 * @return true if first is parent of second
	 */
	public boolean isParent(File folder,File file){
	  if( folder == null || file == null) return false;
	  return folder.equals(file.getParentFile());
	}
	/**
	 * Gets the child of a directory with a given name. If it doesn't exist,
	 * an object of File is created anyway.
	 * @param parent the containing directory
	 * @param fileName the file name to look for in the directory
	 * @return the child file
	 */
	public File getChild(File parent, String fileName){
	  return createFileObject(parent,fileName);
	}
	public boolean isFileSystem(File f){
	  return true;
	}
	public boolean isHiddenFile(File f)
	{
	  return f.isHidden();
	}
	public boolean isFileSystemRoot(File file){
	  return isRoot(file);
	}
	/**
	 * @param file the file to check
	 * @return always false
	 */
	public boolean isDrive(File file){
	  return false;
	}
	public boolean isFloppyDrive(File file){
	  return false;
	}
	public boolean isComputerNode(File file){
	  return false;
	}
	public File[] getRoots(){
	  return File.listRoots();
	}
	public File getHomeDirectory(){
	  return createFileObject(System.getProperty(strings[4]));
	}
	/**
	 * Returns the default directory of this file system view: the one given
	 * at construction or, if none, the directory in which temporary files
	 * are created, found by creating a temporary file and taking its parent
	 * directory.
	 * @return the default directory for this file system view
	 */
	public File getDefaultDirectory(){
	  if(directory == null)
	  {
	    try
	    {
	    	File tmpFile = File.createTempFile(strings[3],strings[2]);
	      tmpFile.deleteOnExit();
	      directory = tmpFile.getParentFile();
	    }
	    catch(IOException e)
	    {
	      e.printStackTrace();
	    }
	  }
	  return directory;
	}
	/**
	 * Creates a new File object inside the given directory, or from the
	 * file name alone if no directory is given.
	 * @param dir the containing directory, may be null
	 * @param fileName the file name
	 * @return the new file
	 */
	public File createFileObject(File dir, String fileName){
	  if(dir == null) return new File(fileName);
	  return new File(dir, fileName);
	}
	/**
	 * Creates a new File object, as a file system root if the path
	 * denotes one.
	 * @param path the system-dependent filename 
	 * @return the new file
	 * @throws NullPointerException if the <code>path</code> argument is <code>null</code>
	 */
	public File createFileObject(String path){
	  File f = new File(path);
	  return (isFileSystemRoot(f)) ? createFileSystemRoot(f) : f;
	}
	/**
	 * Gets the list of shown files from the specified directory
	 * @param dir the directory containing the files
	 * @param useFileHiding whether to use the file hiding feature
	 * @return the list of files in a directory
	 */
	public File[] getFiles(File dir, boolean useFileHiding){
	  Vector<File> shownFiles = new Vector<File>();
	  File[] files = dir.listFiles();
	  int count = (files == null ? 0 : files.length);
	  int i = 0;
	  for(; ; i++)
	  {
	    if(i >= count
	     || Thread.currentThread().isInterrupted())
	    {
	      files = shownFiles.toArray(new File[shownFiles.size()]);
	      break;
	    }
	    File f = files[i];
	    if(useFileHiding)
	    {
	      if(!isHiddenFile(f))
	      {
	        shownFiles.addElement(f);
	      }
	    }
	    else
	    {
	      shownFiles.addElement(f);
	    }
	  }
	  return files;
	}
	/**
	 * Gets the parent of the specified file
	 * @param file the file to look for the parent
	 * @return the parent directory, or null if the file doesn't exist or has no parent
	 */
	public File getParentDirectory(File file)
	{
	  if(file == null) return null;
	  if(!file.exists()) return null;
	  File parent = file.getParentFile();
	  if(parent != null)
	  {
	    if (isFileSystem(parent))
	    {
	      if (parent == null || !parent.exists())
	      {
	        File grandparent = parent.getParentFile();
	        parent = (grandparent == null ? createFileSystemRoot(parent)
	                 : !isFileSystem(grandparent) ? createFileSystemRoot(parent)
	                 : parent);
	      }
	    }
	    return parent;
	  }
	  else
	  {
	    return null;
	  }
	}
	protected File createFileSystemRoot(File f)
	{
	  return new RestrictedRootFile(f);
	}
	public File createNewFolder(File containingDir) throws IOException
	{
	  if(containingDir == null)
	  {
	    throw new IOException(strings[6]);
	  }
	  File newFolder = createFileObject(containingDir, MessageFormat.format(newFolderPattern, new Integer(1)));
	  int i = 2;
	  for(; ; i++)
	  {
	    if(newFolder.exists())
	    {
	      if(i >= 100) break;
	      newFolder = createFileObject(containingDir,MessageFormat.format(newFolderPattern, new Integer(i)));
	      continue;
	    }
	    break;
	  }
	  boolean alreadyExists = newFolder.exists();
	  if(alreadyExists)
	  {
	    throw new IOException (strings[5] + newFolder.getAbsolutePath());
	  }
	  else
	  {
	    if (!newFolder.mkdirs())
	    {
	      throw new IOException(newFolder.getAbsolutePath());
	    }
	    return newFolder;
	  }
	}
}
