/*
 * A HashSet of class sources that accepts only jar files, dex files and vectors, and can close the
 * jars it holds.
 */
package belnodor.partials;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarFile;

public final class ClassFileSet
  extends HashSet
{
	private static final long serialVersionUID = 1L;

	@Override
	public final boolean add(Object classFile)
	{
	    // A File is accepted only when its name ends in ".dex"; any other object throws.
	    if(!(classFile instanceof JarFile) && !(classFile instanceof Vector) && (!(classFile instanceof File) || !((File)classFile).getName().endsWith(".dex")))
	        throw new IllegalArgumentException("ApplicationClassFiles only handles JarFile, dex and Vector<JarEntry>");
	    else
	        return super.add(classFile);
	}
    
  /**
   * Only JarFile members are closed, and every entry stays in the set. The first IOException
   * propagates and ends the loop.
   */
  public final void closeJars() throws IOException
  {
    for (Iterator iterator = iterator(); iterator.hasNext();)
    {
      Object classFile = iterator.next();
      if ((classFile instanceof JarFile))
      {
        JarFile jar = (JarFile)classFile;
        jar.close();
      }
    }
  }
}
