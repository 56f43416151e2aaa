package co.gartelor.link

import co.gartelor.link.api.Status
import org.junit.Assert.assertEquals
import org.junit.Test

class InitTest : SdkTest() {
    @Test
    fun initResolvesStatusAndStartsSession() {
        init()
        assertEquals(listOf<Status>(Status.Eligible), statuses)
        awaitEvent("session_start")
        assertEquals("android", stub.events().first { it.name == "session_start" }.platform)
    }
}
