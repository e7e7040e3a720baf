/*
 * Checks that AuthService looks through the ExecutionException wrapper to the
 * FirebaseAuthException inside it. It maps that exception's error code to a diagnostic key that
 * keeps the raw code, and also to a fixed message for the user.
 */
package com.ralterel.app

import com.google.firebase.auth.FirebaseAuthException
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Test

/** Sign-in failures as the screens show them, read through the wrapper Tasks.await puts round them. */
class AuthErrorsTest {

    @Test fun failuresAreReadThroughTheAwaitWrapper() {
        val code = ExecutionException(FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "The SMS code is invalid."))
        val d = AuthService.phoneDiag(code)
        assertEquals("bad_code", d.key)
        assertEquals("ERROR_INVALID_VERIFICATION_CODE", d.bracket)
        // A cause that is not a FirebaseAuthException, here an IllegalStateException, falls to the
        // app_check key.
        val unknown = AuthService.phoneDiag(ExecutionException(IllegalStateException("reCAPTCHA refused")))
        assertEquals("app_check", unknown.key)
        assertEquals("The email or password is incorrect.",
            AuthService.messageFor(ExecutionException(FirebaseAuthException("ERROR_WRONG_PASSWORD", "x"))))
    }
}
