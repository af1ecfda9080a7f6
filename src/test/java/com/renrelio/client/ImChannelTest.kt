/*
 * Tests the im channel against the in-memory SDK. Asynchronous answers come back as strings, and
 * SDK exceptions come back under code failed with their message, while userLoginStatus and
 * accountUnread return numbers. Each test logs in users of its own and makes one of them current
 * before acting.
 */
package com.renrelio.client

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The SDK keeps its accounts for the whole run, so each test logs in users of its own.
@RunWith(RobolectricTestRunner::class)
class ImChannelTest {
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    private fun im(method: String, vararg arguments: Pair<String, Any?>) = activity.call("im", method, mapOf(*arguments))

    /**
     * A login alone makes the user current only when there is no current account, and an earlier
     * test may have left one, so the switch follows.
     */
    private fun current(userID: String) {
        im("loginBackground", "userID" to userID, "token" to "t")
        im("switchUser", "userID" to userID)
    }

    @Test
    fun accountsLogInSwitchAndLogOut() {
        assertEquals("error failed: userID and token are required", im("loginBackground", "userID" to "ann").toString())
        current("ann")
        // Ann is current, so ben waits in the background with status 1.
        assertEquals("1", im("loginBackground", "userID" to "ben", "token" to "t").value)
        assertEquals(2L, im("userLoginStatus", "userID" to "ann").value)
        assertEquals(true, (im("accounts").value as String).contains("""{"userID":"ben","status":1}"""))
        assertEquals("error failed: user cid is not logged in", im("switchUser", "userID" to "cid").toString())
        assertEquals("error failed: user cid is not logged in", im("logoutUser", "userID" to "cid").toString())
        // Switching makes ben current (2) and ann background (1); logging ben out then leaves no
        // current account, so the edit fails.
        assertEquals("2", im("switchUser", "userID" to "ben").value)
        assertEquals(1L, im("userLoginStatus", "userID" to "ann").value)
        assertEquals("0", im("logoutUser", "userID" to "ben").value)
        assertEquals("error failed: no current account", im("applyMessageEdit", "clientMsgID" to "m1").toString())
    }

    @Test
    fun historyEditsAndUnread() {
        current("dee")
        val messages = """[{"clientMsgID":"m1","sendID":"eve"},{"clientMsgID":"m2","sendID":"dee"},{"clientMsgID":"m3","sendID":"eve","isRead":true}]"""
        assertEquals("3", im("importReliableHistory", "expectedUserID" to "dee", "conversationID" to "c1", "messages" to messages).value)
        // Of the three stored messages only m1 is unread, since m2 is dee's own and m3 is read.
        assertEquals(1L, im("accountUnread", "userID" to "dee").value)
        // Marking m1 read changes that field only: the sender stays, and unread drops to 0.
        val edited = JSONObject(im("applyMessageEdit", "conversationID" to "c1", "clientMsgID" to "m1", "edit" to """{"isRead":true}""").value as String)
        assertEquals("eve", edited.getString("sendID"))
        assertEquals(0L, im("accountUnread", "userID" to "dee").value)
        assertEquals("error failed: no message m9 in c1", im("applyMessageEdit", "conversationID" to "c1", "clientMsgID" to "m9", "edit" to "{}").toString())
        // Broken JSON fails with org.json's parser message.
        assertEquals("error failed: End of input at character 1 of {", im("importReliableHistory", "expectedUserID" to "dee", "messages" to "{").toString())
    }

    @Test
    fun callsForAnotherAccountLandNowhere() {
        current("fay")
        im("loginBackground", "userID" to "gus", "token" to "t")
        // Gus is logged in but fay stays current, so each call naming gus is refused before any
        // data changes.
        for (method in listOf("importReliableHistory", "importActivityRows", "deleteActivityRows", "trimActivityRows", "replaceActivitySubscriptions")) {
            assertEquals(method, "error failed: expected user gus is not the current account fay", im(method, "expectedUserID" to "gus").toString())
        }
    }

    @Test
    fun activityRowsAndSubscriptions() {
        current("hal")
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Rows r0 to r4 are 5, 4, 3, 1 and 0 days old, measured from now.
        val rows = listOf(5 * day, 4 * day, 3 * day, day, 0).mapIndexed { i, age -> """{"rowID":"r$i","time":${now - age}}""" }
        val on = arrayOf("expectedUserID" to "hal", "conversationID" to "c1")
        assertEquals("5", im("importActivityRows", *on, "rowsJSON" to "$rows").value)
        // Of the two listed rows only r3 exists, so 1 goes.
        assertEquals("1", im("deleteActivityRows", *on, "rowsJSON" to """[{"rowID":"r3"},{"rowID":"r9"}]""").value)
        // Left: r0, r1, r2 (5, 4 and 3 days old) and r4. Keeping 1, rows under 3.5 days old stay too.
        assertEquals("2", im("trimActivityRows", *on, "keep" to 1, "retentionFloorMs" to 7 * day / 2).value)
        // With no floor everything past the newest row goes: of r4 and r2, r2 is dropped.
        assertEquals("1", im("trimActivityRows", *on, "keep" to 1).value)
        // r2 is already gone, so only r4 counts.
        assertEquals("1", im("deleteActivityRows", *on, "rowsJSON" to """[{"rowID":"r2"},{"rowID":"r4"}]""").value)
        // The repeated g1 collapses, leaving a set of two.
        assertEquals("2", im("replaceActivitySubscriptions", "expectedUserID" to "hal", "groupIDs" to """["g1","g2","g1"]""").value)
    }
}
