/*
 * Stand-in for com.microsoft.alm.storage.windows.CredManagerBackedCredentialStore (Microsoft's auth
 * secure storage library, which no registry serves): generic credentials of the Windows Credential
 * Manager, through advapi32 with JNA. Only the calls WindowsTokenCredentialsStore makes; it works on
 * Windows only.
 */
package com.microsoft.alm.storage.windows;

import com.microsoft.alm.secret.Credential;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;
import java.nio.charset.StandardCharsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredManagerBackedCredentialStore {
    private static final Logger logger = LoggerFactory.getLogger(CredManagerBackedCredentialStore.class);

    private static final int CRED_TYPE_GENERIC = 1;
    private static final int CRED_PERSIST_LOCAL_MACHINE = 2;
    private static final int ERROR_NOT_FOUND = 1168;

    /** CREDENTIALW */
    @Structure.FieldOrder({"Flags", "Type", "TargetName", "Comment", "LastWrittenLow", "LastWrittenHigh",
            "CredentialBlobSize", "CredentialBlob", "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName"})
    public static class CREDENTIAL extends Structure {
        public int Flags;
        public int Type;
        public WString TargetName;
        public WString Comment;
        public int LastWrittenLow;
        public int LastWrittenHigh;
        public int CredentialBlobSize;
        public Pointer CredentialBlob;
        public int Persist;
        public int AttributeCount;
        public Pointer Attributes;
        public WString TargetAlias;
        public WString UserName;

        public CREDENTIAL() {
        }

        public CREDENTIAL(Pointer p) {
            super(p);
            read();
        }
    }

    interface Advapi32 extends StdCallLibrary {
        Advapi32 INSTANCE = Native.load("Advapi32", Advapi32.class, W32APIOptions.UNICODE_OPTIONS);

        boolean CredRead(String targetName, int type, int flags, PointerByReference credential);

        boolean CredWrite(CREDENTIAL credential, int flags);

        boolean CredDelete(String targetName, int type, int flags);

        void CredFree(Pointer buffer);
    }

    /** Null when no credential is stored under key, or it cannot be read. */
    public Credential get(String key) {
        PointerByReference result = new PointerByReference();
        if (!Advapi32.INSTANCE.CredRead(key, CRED_TYPE_GENERIC, 0, result)) {
            int error = Native.getLastError();
            if (error != ERROR_NOT_FOUND) {
                logger.error("Cannot read credential {}: error {}", key, error);
            }
            return null;
        }
        try {
            CREDENTIAL credential = new CREDENTIAL(result.getValue());
            byte[] secret = credential.CredentialBlob == null
                    ? new byte[0]
                    : credential.CredentialBlob.getByteArray(0, credential.CredentialBlobSize);
            String userName = credential.UserName == null ? null : credential.UserName.toString();
            return new Credential(userName, new String(secret, StandardCharsets.UTF_16LE));
        } finally {
            Advapi32.INSTANCE.CredFree(result.getValue());
        }
    }

    /** Stores the credential under key, replacing any; false (and logged) on failure. */
    public boolean add(String key, Credential secret) {
        byte[] password = secret.Password.getBytes(StandardCharsets.UTF_16LE);
        CREDENTIAL credential = new CREDENTIAL();
        credential.Type = CRED_TYPE_GENERIC;
        credential.TargetName = new WString(key);
        credential.UserName = new WString(secret.Username);
        credential.Persist = CRED_PERSIST_LOCAL_MACHINE;
        credential.CredentialBlobSize = password.length;
        if (password.length > 0) {
            Memory blob = new Memory(password.length);
            blob.write(0, password, 0, password.length);
            credential.CredentialBlob = blob;
        }
        if (!Advapi32.INSTANCE.CredWrite(credential, 0)) {
            logger.error("Cannot store credential {}: error {}", key, Native.getLastError());
            return false;
        }
        return true;
    }

    /** True when nothing is stored under key afterwards; false (and logged) on failure. */
    public boolean delete(String key) {
        if (!Advapi32.INSTANCE.CredDelete(key, CRED_TYPE_GENERIC, 0)) {
            int error = Native.getLastError();
            if (error == ERROR_NOT_FOUND) {
                return true;
            }
            logger.error("Cannot delete credential {}: error {}", key, error);
            return false;
        }
        return true;
    }
}
