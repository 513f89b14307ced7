package verify;

/**
 * Stand-in for the app's native licence verifier (AppStore.NativeVerify), whose library is not
 * shipped. It always refuses: no data and no signature verify here.
 */
public final class LicenceVerifier {
    private LicenceVerifier() {
    }

    public static boolean verify(String jsonString, String sigData) {
        return false;
    }
}
