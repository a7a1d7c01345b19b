/*
 * Plays the leaderboard against a LeaderboardService each test starts on a free port, reached by
 * setting the JVM's HTTP proxy so the game's requests land on it. Tests insert rows straight into
 * the service, drive the game to the board and read its reply, which the game keeps as one string
 * split on the ¬ sign: four fields a row, the name, the code field, the player id and the score.
 * The proxy settings are global, so pointing the port at a silent socket makes every later request
 * hang.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import leaderboard.LeaderboardService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LeaderboardTest
{
    /**
     * The app id and passkey the game sends; a service started with any other passkey answers with
     * an error.
     */
    static final String APP = "YOUR_APP_ID", PASSKEY = "YOUR_LEADERBOARD_PASSKEY";

    private LeaderboardService service;

    /** The stand-in on a free port of this machine, reached through the JVM's HTTP proxy. */
    private void serve(String passkey) throws Exception
    {
        service = new LeaderboardService(passkey);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start(0) lets the system choose the port and returns it.
        System.setProperty("http.proxyPort", "" + service.start(0));
    }

    @Before
    public void startService() throws Exception
    {
        serve(PASSKEY);
    }

    @After
    public void stopService()
    {
        service.stop();
    }

    /** Waits for the board's request to finish and returns its fields. */
    private static String[] board(final GameScreen game) throws Exception
    {
        // State 17 is the board; boardLoaded is true while a request is pending, so a cleared flag
        // with text in the raw reply or the status means the reply is in, whether rows or an
        // error.
        Emulator.waitFor("the board", () -> game.screenState == 17 && !game.boardLoaded[game.difficulty]
                && game.boardRaw[game.difficulty].length() + game.boardStatus[game.difficulty].length() > 0);
        return game.textRenderer.splitString(game.boardRaw[game.difficulty], "\u00ac");
    }

    /** Plays a run on EASY that ends with this score and opens name entry from the results. */
    private static Emulator submitFrom(long score) throws Exception
    {
        // An empty record store leaves post0 at 0, so SUBMIT SCORE leads to name entry.
        Emulator.freshMenu();
        Emulator phone = RunTest.run(190);
        GameOverTest.die(phone, score, 80);
        phone.key(Emulator.SOFT_RIGHT);
        phone.tap(400, 150); // SUBMIT SCORE
        assertEquals(9, phone.screen.screenState);
        return phone;
    }

    @Test
    public void aSubmittedScoreComesBackMarkedAsThePlayersAndTheNextVisitOpensTheBoard() throws Exception
    {
        // The player's own rows carry this value in their code field, 655 in the expected array
        // below.
        System.setProperty("phone.mcc", "655");
        service.insert(APP, "Stage0", "someone", "ZED", "234", 9000, System.currentTimeMillis());
        Emulator phone = submitFrom(4321);
        GameScreen game = phone.screen;
        phone.tap(80, 280); // A
        phone.tap(480, 360); // B
        phone.tap(720, 100); // OK
        String id = game.playerId;
        // Three rows: the inserted 9000 first, the submitted 4321 in its place, and the same row
        // again as the player's own best, which the reply puts last.
        assertArrayEquals(new String[] { "ZED", "234", "someone", "9000", "AB", "655", id, "4321", "AB", "655", id,
                "4321" }, board(game));
        // Only a successful post sets post0 to 1.
        assertEquals(1, new SettingsStore().getLong("post0"));

        // this player's row is drawn in green, the other in white
        Image image = Image.createImage(320, 240);
        game.drawLeaderboard(image.getGraphics());
        int[] pixels = new int[320 * 240];
        image.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        int green = 0;
        for (int p : pixels)
        {
            // Only pure green counts, the colour of the player's own row.
            green += (p & 0xffffff) == 0x00ff00 ? 1 : 0;
        }
        assertTrue(green > 0);

        phone.key(Emulator.SOFT_RIGHT);
        phone.tap(500, 270); // LEADERBOARDS
        // With post0 set, EASY skips name entry and opens the board.
        phone.tap(500, 190); // EASY: straight to the board
        assertEquals(3, board(game).length / 4);
    }

    @Test
    public void theTabsFetchTheirTimeWindowsOrderedAndCutWithTheOwnBestLast() throws Exception
    {
        long now = System.currentTimeMillis();
        // Midnight UTC today; the row an hour before it belongs to this week but not to today.
        long startOfToday = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // Players p0 to p103 with scores 100 to 203.
        for (int i = 0; i < 104; i++)
        {
            service.insert(APP, "Stage0", "p" + i, "P" + i, "1", 100 + i, now);
        }
        // A lower second score for p7 must not replace its 103.
        service.insert(APP, "Stage0", "p7", "P7", "1", 50, now); // only each player's best counts
        service.insert(APP, "Stage0", "old", "OLD", "1", 5000, now - 8 * 24 * 3600 * 1000L);
        service.insert(APP, "Stage0", "yesterday", "YDAY", "1", 3000, startOfToday - 3600 * 1000L);
        // Stage1 is the NORMAL board, so this row must not show on EASY.
        service.insert(APP, "Stage1", "other", "NORMAL", "1", 9000, now);
        Emulator phone = Emulator.freshMenu();
        GameScreen game = phone.screen;
        // Inserted after the menu starts, since the game's player id is read from it.
        service.insert(APP, "Stage0", game.playerId, "ME", "1", 150, now);
        service.insert(APP, "Stage0", game.playerId, "ME", "1", 120, now);
        new SettingsStore().putInt("post0", 1); // as after a submission
        phone.tap(500, 270);
        phone.tap(500, 190);

        List<String> all = Arrays.asList(board(game));
        // 107 players on Stage0 are cut to 100 rows, and the own best of 150 follows as the 101st.
        assertEquals(101 * 4, all.size()); // 100 rows and the own best
        assertEquals(Arrays.asList("OLD", "1", "old", "5000", "YDAY", "1", "yesterday", "3000"), all.subList(0, 8));
        // Each score from the third row on is at least the next one's, up to the hundredth row.
        for (int i = 8; i < 396; i += 4)
        {
            assertTrue(Long.parseLong(all.get(i + 3)) >= Long.parseLong(all.get(i + 7)));
        }
        assertTrue(all.contains("P7") && !all.contains("NORMAL"));
        // The own best is 150, not the later 120.
        assertEquals(Arrays.asList("ME", "1", game.playerId, "150"), all.subList(400, 404));

        phone.key(Emulator.LEFT); // the picture's down: the next page
        // One page moves the list by 8 rows.
        assertEquals(8, game.listScroll);
        phone.tap(750, 140); // the up arrow
        assertEquals(0, game.listScroll);

        // Clearing the raw reply makes board wait for the new tab's reply instead of returning the
        // old one.
        game.boardRaw[0] = ""; // so that board() waits for the new tab's reply
        phone.tap(400, 20); // WEEKLY
        List<String> weekly = Arrays.asList(board(game));
        // levelTimer holds the chosen tab here: 1 after WEEKLY, 2 after TODAY.
        assertEquals(1, game.levelTimer);
        assertFalse(weekly.contains("OLD"));
        game.boardRaw[0] = "";
        phone.key(Emulator.DOWN); // the picture's right: TODAY
        assertEquals(2, game.levelTimer);
        List<String> today = Arrays.asList(board(game));
        // P103 was inserted now; OLD is eight days old and YDAY an hour before midnight.
        assertTrue(today.contains("P103") && !today.contains("OLD") && !today.contains("YDAY"));
    }

    @Test
    public void aNewTabLoadsWhileInputAndFramesGoOn() throws Exception
    {
        final Emulator phone = Emulator.freshMenu();
        final GameScreen game = phone.screen;
        new SettingsStore().putInt("post0", 1);
        phone.tap(500, 270);
        phone.tap(500, 190);
        board(game);
        // a server that takes each request and never answers it
        try (ServerSocket silent = new ServerSocket(0))
        {
            // The silent socket accepts the request and never replies.
            System.setProperty("http.proxyPort", "" + silent.getLocalPort());
            Thread tap = new Thread(() -> phone.tap(400, 20)); // WEEKLY
            tap.start();
            tap.join(5000);
            // The tap returns within five seconds, so the request does not run on the tapping
            // thread.
            assertFalse("the tap waits for the server", tap.isAlive());
            // boardLoaded turning true shows the request is pending.
            Emulator.waitFor("the weekly board to load", () -> game.boardLoaded[0]);
        }
        // Closing the socket fails the pending request, and board waits for its status.
        board(game);
        try (ServerSocket silent = new ServerSocket(0))
        {
            System.setProperty("http.proxyPort", "" + silent.getLocalPort());
            phone.key(Emulator.DOWN); // the picture's right: TODAY
            // freeze returns only once the loop rests between frames, so a frame has ended while
            // the request still hangs.
            phone.freeze(); // the loop goes on to its next frame
            phone.thaw();
            assertEquals(2, game.levelTimer);
            // The tab has switched to TODAY while its request is still pending.
            assertTrue(game.boardLoaded[0]);
        }
    }

    @Test
    public void anErrorReplyLeavesTheScoreUnposted() throws Exception
    {
        service.stop();
        // A passkey the game does not send, so every reply is an error.
        serve("another passkey");
        Emulator phone = submitFrom(700);
        phone.tap(720, 100); // OK, with an empty name
        // An empty name is sent as Zulu Player.
        assertEquals("Zulu Player", phone.screen.playerName);
        assertTrue(board(phone.screen)[0].startsWith("Error:"));
        // An error reply leaves post0 at 0, so the next visit asks for the name again.
        assertEquals(0, new SettingsStore().getLong("post0"));
    }

    @Test
    public void withTheServiceDownTheBoardSaysSoAndTheGameGoesOn() throws Exception
    {
        // With nothing listening, the connection fails.
        service.stop();
        Emulator phone = submitFrom(700);
        GameScreen game = phone.screen;
        phone.tap(720, 100);
        board(game);
        assertEquals("No data connection or server currently not available", game.boardStatus[0]);
        phone.key(Emulator.SOFT_RIGHT);
        assertEquals(14, game.screenState);
        phone.tap(500, 190);
        phone.tap(500, 190);
        phone.tap(400, 240);
        // After the failed board the back key reaches the menu and a new run still starts.
        assertEquals(16, game.screenState);
    }
}
