package com.torlaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** What the screens' tests do on a screen: its rows' context menus, its info dialog, the way to a host. */
final class ScreenActions {
    private ScreenActions() {
    }

    /** Long-presses the row and picks the context-menu entry with that title, if it has one, without running the app. */
    static boolean pick(Activity screen, int row, int title) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    /** Picks the row's context-menu entry with that title, then runs the app until it is quiet. */
    static void contextAction(Activity screen, int row, int title) {
        assertTrue(screen.getString(title), pick(screen, row, title));
        StartScreen.runUntilQuiet();
    }

    /** The text of a section of the info dialog, or null when the section is hidden. */
    static String section(Dialog info, int heading, int text) {
        View view = info.findViewById(text);
        assertEquals(view.getVisibility(), info.findViewById(heading).getVisibility());
        return (view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null);
    }

    /** Sends every HTTP request to the test's own server, which stands in for the remote host. */
    static void proxyAllTo(InetSocketAddress server) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
