package com.elbedex.pknet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/** 
 * Hostname verifier that hands the host name check over to the platform's default verifier. 
 */
public class NullHostnameVerifier implements HostnameVerifier 
{
       private static final HostnameVerifier PLATFORM_DEFAULT = HttpsURLConnection.getDefaultHostnameVerifier();

       public static final HostnameVerifier INSTANCE = new NullHostnameVerifier();
       
       @Override
       public boolean verify(String hostname, SSLSession session) 
       {
               return PLATFORM_DEFAULT.verify(hostname, session);
       }
   }
