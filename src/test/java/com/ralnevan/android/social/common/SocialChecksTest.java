package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.utils.ErrorMap;

import org.junit.Test;

import java.util.List;

public class SocialChecksTest extends SocialCalls {

    @Test
    public void blacklistIsPagedAndNarrowedToTheTarget() {
        start();
        // With PagingOption(0, 1) the page holds one id, 1004, while total() still counts both
        // entries of user 1001's list.
        Blacklist.checkBlacklist("1001", null, new PagingOption(0, 1), cb(Blacklist.OnCheckBlacklistComplete.class));
        assertEquals(List.of("1004"), ok(0));
        assertEquals(2, total());
        // A target narrows the answer to that id when it is listed, and to an empty list, not an
        // error, when it is not.
        Blacklist.checkBlacklist("1001", "1005", null, cb(Blacklist.OnCheckBlacklistComplete.class));
        assertEquals(List.of("1005"), ok(0));
        Blacklist.checkBlacklist("1001", "1002", null, cb(Blacklist.OnCheckBlacklistComplete.class));
        assertEquals(List.of(), ok(0));
    }

    @Test
    public void profanityIsFoundWhateverItsCase() {
        start();
        // The mixed case "HeCk" still counts as found.
        Profanity.checkProfanity("Oh HeCk, again", cb(Profanity.OnCheckProfanityComplete.class));
        assertEquals(true, ok(0));
        Profanity.checkProfanity("Oh well", cb(Profanity.OnCheckProfanityComplete.class));
        assertEquals(false, ok(0));
    }

    @Test
    public void onlyAnIssuedTokenIsAuthorized() {
        start();
        Auth.authorizeToken("tok-bonus", cb(Auth.OnAuthorizeTokenComplete.class));
        assertEquals("Token tok-bonus authorized for user 1001.", ok(0));
        Auth.authorizeToken("tok-forged", cb(Auth.OnAuthorizeTokenComplete.class));
        assertEquals(404, error());
    }

    @Test
    public void callsBeforeInitializeOrWithoutAnAnswerReportIt() {
        // There is no start() yet, so the call fails without reaching the server.
        Profanity.checkProfanity("hi", cb(Profanity.OnCheckProfanityComplete.class));
        assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED, error());
        start();
        // Stopping the server after start turns the same call into a network error.
        server.stop();
        Profanity.checkProfanity("hi", cb(Profanity.OnCheckProfanityComplete.class));
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE, error());
    }
}
