/*
 * Hands out three values through private static methods: the application object from App.C(), one
 * SHA1withRSA Signature created on first call and then reused, and a checksum of the installed
 * package file.
 */
package com.seltenex.spectrolizer;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

// Members are looked up by name from native code.
public class Xt {
    private static Object _Object1;

    private static Object GetObject0(){
        return App.C();
    }

    private static Object GetObject1(){
        if(_Object1 ==null){
            try {
                _Object1 = Signature.getInstance("SHA1withRSA");
            } catch (NoSuchAlgorithmException e) {
                // Wrapping the checked exception keeps the method free of a throws clause.
                throw new RuntimeException(e);
            }
        }
        return _Object1;
    }

    private static long GetValue0(){
        return MediaHelper.getDexChecksum(App.C().getApplicationInfo().publicSourceDir);
    }
}
