/*
 * Supplies key bytes kept in one file. If the file is missing or empty, it fills KEY_SIZE bytes
 * from SecureRandom and writes them to the file; otherwise it reads the file back. Both paths run
 * while a FileLock on that file is held, and the lock is released in finally.
 */
package com.tridium.niagarad.nre.security;

import com.tridium.niagarad.util.FileLock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

public final class SimpleKeyMaterial
    extends KeyMaterial
{
    
    public SimpleKeyMaterial(String keyMaterialFile)
    {
        super();
        srcFile = new File(keyMaterialFile);
    }
    
    public SimpleKeyMaterial(File keyMaterialFile)
    {
        super();
        srcFile = keyMaterialFile;
    }
    
    protected byte[] getKeyMaterial0()
        throws Exception
    {
        FileLock lock = null;
        byte[] buf = null;
        
        try
        {
            File parentDir = srcFile.getParentFile();
            if ((parentDir != null) && (parentDir.exists() == false))
            {
                parentDir.mkdirs();
            }
            
            // The existence check and the write or read happen under this lock, so the choice
            // between creating and reading is made while it is held.
            lock = FileLock.lock(srcFile, 10000);
            // A zero-length file counts as absent, so fresh key bytes are written over it.
            if (!srcFile.exists() || (srcFile.length() == 0)) // CREATING THE KEY MATERIAL FILE
            {
                buf = new byte[KEY_SIZE];
                SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
                rand.nextBytes(buf);
                
                File pd = srcFile.getParentFile();
                if ((pd != null) && (!pd.exists()))
                {
                    pd.mkdirs();
                }
                
                FileOutputStream out = new FileOutputStream(srcFile);
                out.write(buf);
                out.close();
            }
            else // MUST BE READING FROM THE KEY MATERIAL FILE
            {
                FileInputStream in = new FileInputStream(srcFile);
                // The buffer is sized to the file's length, not to KEY_SIZE.
                buf = new byte[(int)srcFile.length()];
                in.read(buf);
                in.close();
            }
        }
        finally
        {
            if (lock != null)
            {
                lock.unlock();
            }
        }
        
        return buf;
    }
    
    /**
     * Number of bytes generated for new key material: 32 bytes, 256 bits.
     */
    public static final int KEY_SIZE = 32;
    
    private File srcFile                = null;
    
}
