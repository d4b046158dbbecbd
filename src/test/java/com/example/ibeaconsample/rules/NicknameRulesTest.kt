/*
 * Checks the nickname rules in two places. One is the shape and size of what NicknameGenerator
 * produces. The other is how the registration view model treats typed input: spaces are stripped,
 * input over 18 UTF-8 bytes is refused, a byte counter is shown, and registering is enabled only
 * for a non-empty nickname.
 */
package com.example.ibeaconsample.rules

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.util.NicknameGenerator
import com.example.ibeaconsample.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NicknameRulesTest {

    @Test
    fun generatedNicknameIsSurnameAndAnimalWithinLimit() {
        repeat(200) {
            val nickname = NicknameGenerator.generate()
            // The pattern is one surname syllable plus 2 or 3 Hangul syllables, at 3 UTF-8 bytes
            // each. That is 9 to 12 bytes, inside the 18-byte limit checked next. 200 draws cover
            // the random choices.
            assertTrue(nickname, Regex("[김이박최정강조윤장임][가-힣]{2,3}").matches(nickname))
            assertTrue(nickname, nickname.toByteArray(Charsets.UTF_8).size <= 18)
        }
    }

    @Test
    fun nicknameInputRules() {
        // The key store stub is installed and AppModule is cleared before the view model is
        // provided, so it is built under this setup.
        AndroidKeyStoreStub.install()
        AppModule.clear()
        val vm = AppModule.provideUserRegistrationViewModel(ApplicationProvider.getApplicationContext<Context>())
        assertTrue("the proposed nickname can be registered", vm.isRegisterEnabled)

        vm.updateNickname(" 김 사 자 ")
        assertEquals("김사자", vm.nickname.value)
        // Three Hangul syllables × 3 bytes = 9 bytes.
        assertEquals("9/18 바이트", vm.byteCountText)

        vm.updateNickname("가나다라마바") // 6 x 3 bytes = 18
        assertEquals("가나다라마바", vm.nickname.value)
        vm.updateNickname("가나다라마바사") // 21 bytes: refused, previous value kept
        assertEquals("가나다라마바", vm.nickname.value)

        vm.updateNickname("abcdefghi jklmnopqr") // 18 bytes once the space is gone
        assertEquals("abcdefghijklmnopqr", vm.nickname.value)
        // 19 ASCII bytes is over the limit, so the previous 18-byte value stays. The counter then
        // reads exactly at the limit, which still allows registering.
        vm.updateNickname("abcdefghijklmnopqrs")
        assertEquals("18/18 바이트", vm.byteCountText)
        assertTrue(vm.isRegisterEnabled)

        // Input of only spaces strips to empty. It is accepted as the new value, but registering
        // is disabled.
        vm.updateNickname("   ")
        assertEquals("", vm.nickname.value)
        assertFalse("empty nickname", vm.isRegisterEnabled)
    }
}
