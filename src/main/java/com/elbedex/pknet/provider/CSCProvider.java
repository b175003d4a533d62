/*
 * A JCA Provider at version 1.0 whose name and info text come from a two-entry string table built
 * when the class loads. The constructor passes these to Provider, then hands itself to
 * CSCProviderPrivilegedAction run through AccessController.doPrivileged, so that action runs with
 * this code's own permissions rather than its callers'.
 */
package com.elbedex.pknet.provider;

import java.security.AccessController;
import java.security.Provider;

/**
 * The CSC security provider.
 */
public class CSCProvider extends Provider {

   private static final long serialVersionUID = 6685111183683658247L;	
   public final static String NAME;
   public final static double version = 1.0;
   public final static String info;
   
   static {
      // Entry 0 becomes info and entry 1 becomes NAME; both final statics are assigned exactly
      // once, here.
      String strings[] = new String[2];
      for (int state = 0; state < strings.length; state++) {
         String tmpString = "";
         // each string is XOR-decoded with a repeating five-value key
         char[] tmpCharArr = tmpString.toCharArray();
         char currentByte;
         int i = 0;
         while (i < tmpCharArr.length) {
            currentByte = tmpCharArr[i];
            int currentKey;
            // The key cycles with period five, so character 6 uses the same value as character 1.
            switch (i % 5) {
               case 0:
                  currentKey = 111;
                  break;
               case 1:
                  currentKey = 71;
                  break;
               case 2:
                  currentKey = 78;
                  break;
               case 3:
                  currentKey = 37;
                  break;
               default:
                  currentKey = 111;
                  break;
            }
            currentByte ^= currentKey;
            tmpCharArr[i] = currentByte;
            i++;
         }
         strings[state] = new String(tmpCharArr).intern();
      }
      info = strings[0];
      NAME = strings[1];
   }

   
	@SuppressWarnings("unchecked")
	public CSCProvider() {
		// NAME and info are already set, because the static block completes before the first
		// instance is constructed.
		super(NAME, version, info);
		
		// executed as a privileged action
		AccessController.doPrivileged(new CSCProviderPrivilegedAction(this));
	}
}
