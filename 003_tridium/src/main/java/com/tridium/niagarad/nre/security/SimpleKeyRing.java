package com.tridium.niagarad.nre.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

/**
 * A key ring kept in a PKCS12 file whose password is made from the key material.  The file is
 * created empty when missing.
 */
public class SimpleKeyRing
    extends KeyRing
{
    public SimpleKeyRing(File ringFile, byte[] keyMaterial)
        throws Exception
    {
        // Each byte becomes two lowercase hex digits, high nibble first: 0x3A gives "3a". The &
        // 0xF after the shift undoes sign extension, so byte -1 gives "ff", not a negative digit.
        StringBuffer pw = new StringBuffer();
        for (int i = 0; i < keyMaterial.length; i++)
        {
            pw.append(Character.forDigit((keyMaterial[i] >> 4) & 0xF, 16));
            pw.append(Character.forDigit(keyMaterial[i] & 0xF, 16));
        }
        char[] password = pw.toString().toCharArray();
        
        keyStore = KeyStore.getInstance("PKCS12");
        // An existing file opens only with the same key material. A missing one is written empty
        // so that the next start loads it.
        if (ringFile.exists())
        {
            FileInputStream in = new FileInputStream(ringFile);
            try { keyStore.load(in, password); } finally { in.close(); }
        }
        else
        {
            keyStore.load(null, password);
            FileOutputStream out = new FileOutputStream(ringFile);
            try { keyStore.store(out, password); } finally { out.close(); }
        }
    }
    
    private KeyStore keyStore = null;
}
