/*
 * Base fragment that turns its CRYPTION_MODE argument into a KeyKind strategy for secret or public
 * keys. Subclasses call initBundle before reading keyKind; each kind supplies a header string
 * resource, a secret flag, its CryptionMode and a file in the activity's cache directory.
 */
package com.elratra.pgptools.fragments;

import android.os.Bundle;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.CryptionMode;
import com.elratra.pgptools.controller.GPGManager;

import java.io.File;

public class FragmentsWithKeyStrategy extends BaseFragment{
    /**
     * Argument key holding a CryptionMode constant name as a string.
     */
    public static final String CRYPTION_MODE = "CRYPTION_MODE";

    /**
     * Null until initBundle succeeds.
     */
    protected KeyKind keyKind;

    /**
     * The argument is compared with enum names: "DECRYPT_MODE" yields SecretKind and
     * "ENCRYPT_MODE" yields PublicKind. A missing bundle, a missing value or any other string
     * throws and leaves keyKind unchanged.
     */
    Bundle initBundle() throws Exception{
        Bundle bundle = getArguments();
        if(bundle == null){
            throw new Exception("bundle == null");
        }
        String searchKeyKind = bundle.getString(CRYPTION_MODE);
        if(searchKeyKind == null) {
            throw new Exception("searchKeyKind == null");
        }
        else if(CryptionMode.DECRYPT_MODE.name().equals(searchKeyKind)){
            keyKind = new SecretKind();
        }
        else if(CryptionMode.ENCRYPT_MODE.name().equals(searchKeyKind)){
            keyKind = new PublicKind();
        }
        else {
            throw new Exception("keyKind is not initialized");
        }
        return bundle;
    }

    protected abstract class KeyKind{
        abstract int getHeader();
        abstract boolean isSecret();
        abstract CryptionMode getCryptionMode();
        abstract File getFile();
    }

    protected class SecretKind extends KeyKind{

        @Override
        int getHeader() {
            return R.string.search_secret_key;
        }

        @Override
        boolean isSecret() {
            return true;
        }

        @Override
        CryptionMode getCryptionMode() {
            return CryptionMode.DECRYPT_MODE;
        }

        /**
         * A new File under the cache directory, named by GPGManager.SECRET_KEY, is built on each
         * call.
         */
        @Override
        File getFile() {
            return new File(getCurrentActivity().getCacheDir(),GPGManager.SECRET_KEY);
        }
    }

    protected class PublicKind extends KeyKind{

        @Override
        int getHeader() {
            return R.string.search_public_key;
        }

        @Override
        boolean isSecret() {
            return false;
        }

        @Override
        CryptionMode getCryptionMode() {
            return CryptionMode.ENCRYPT_MODE;
        }

        /**
         * Same as the secret kind but named by GPGManager.PUBLIC_KEY.
         */
        @Override
        File getFile() {
            return new File(getCurrentActivity().getCacheDir(),GPGManager.PUBLIC_KEY);
        }
    }
}
