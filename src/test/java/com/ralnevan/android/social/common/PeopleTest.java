/*
 * Checks user and friend lookups against the stub server. A user carries only the fields asked
 * for, an unknown id is not found, multi-user reads keep the requested order, and friend lists
 * come paged with a total.
 */
package com.ralnevan.android.social.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.User.Field;

import org.junit.Test;

import java.util.List;

public class PeopleTest extends SocialCalls {
    private static final Field[] NAMED = {Field.ID, Field.NICKNAME};

    @Test
    public void usersCarryOnlyTheAskedForFields() {
        start();
        People.getCurrentUser(NAMED, cb(People.OnGetUserComplete.class));
        User aki = ok(0);
        assertEquals("1001 Aki", aki.getId() + " " + aki.getNickname());
        // No thumbnail is asked for, so it is null.
        assertNull(aki.getThumbnailUrl());
        People.getUser("1003", new Field[] {Field.ABOUT_ME}, cb(People.OnGetUserComplete.class));
        User cai = ok(0);
        assertEquals("Puzzle solver", cai.getAboutMe());
        // Only ABOUT_ME is asked for, so even the id is left null.
        assertNull(cai.getId());
        People.getUser("9999", NAMED, cb(People.OnGetUserComplete.class));
        assertEquals(404, error());
    }

    @Test
    public void usersAndFriendsComePagedWithTheirTotal() {
        start();
        People.getUsers(list("1004", "1002"), NAMED, cb(People.OnGetUsersComplete.class));
        // Names come back in the order the ids were asked for, not sorted by id.
        assertEquals(List.of("Dee", "Ben"), each(ok(0), User::getNickname));
        // Start 1, count 1 returns the second of user 1001's three friends, and the paging result
        // reports 1, 1 and 3.
        People.getFriends("1001", NAMED, new PagingOption(1, 1), cb(People.OnGetUsersComplete.class));
        assertEquals(List.of("1003"), each(ok(0), User::getId));
        PagingResult page = ok(1);
        assertEquals("1 1 3", page.getStart() + " " + page.getCount() + " " + page.getTotal());
        People.getFriendsWithGame("1001", NAMED, null, cb(People.OnGetUsersComplete.class));
        // With no paging, only the two friends who have the game are returned.
        assertEquals(List.of("1002", "1003"), each(ok(0), User::getId));
    }
}
