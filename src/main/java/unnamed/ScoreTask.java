package unnamed;

/**
 * Loads or submits leaderboard scores on a separate thread.
 */
public class ScoreTask extends Thread
{
    private final GameScreen game;
    int stage, mode;
    
    ScoreTask(GameScreen game, int mode, int stage)
    {
        this.game = game;
        this.mode = mode;
        this.stage = stage;
    }
    
    /**
     * boardLoaded[stage] stays true while a request runs. Both request methods clear it in a
     * finally block, whether the call succeeds or fails. Mode 0 fetches and any other mode
     * submits.
     */
    public void run()
    {
        game.boardRaw[stage] = "";
        game.boardStatus[stage] = "";
        game.boardLoaded[stage] = true;
        game.screenState = 17;
        
        if ( mode == 0 )
        {
            fetchLeaderboard();
        }
        else
        {
            submitScore();
        }
    }
    
    void fetchLeaderboard()
    {            
        // mode also indexes requestNames and requestUrls, so it must be valid for both arrays.
        PostParams params = new PostParams("http://studio.example/", GameScreen.requestNames()[mode]);

        params.add("leaderboardplayerid", game.playerId);     
        params.add("appName", "YOUR_APP_ID");
        params.add("gamestage", "Stage"+stage);
        params.add("order", "desc");
        params.add("rows", "100");

        // The leaderboard type is a leading "0" followed by levelTimer's decimal value.
        params.add("leaderboardtype", "0"+game.levelTimer);
        params.add("leaderboardpasskey", "YOUR_LEADERBOARD_PASSKEY");

        Connection con = new Connection(110);
        
        con.post = true;
        con.setParams(params);
                        
        SoapClient soapClient = new SoapClient("http://www.studio.example/ads/AdWebService.asmx");
        
        try
        {
            soapClient.call(GameScreen.requestUrls()[mode], con);
            Object reply = con.getResponse();

            game.boardRaw[stage] = reply.toString();
        }
        catch (Exception e)
        {
            // On failure boardRaw keeps the empty string set in run, and the message goes to
            // boardStatus instead.
            game.boardStatus[stage] = "No data connection or server currently not available";
        }
        finally
        {
            game.boardLoaded[stage]  = false;
        }
        
    }
    
    void submitScore()
    {    
        // Reset before the request is sent, whatever the outcome.
        game.levelTimer = 0;
        String reply = "";
        PostParams params = new PostParams("http://studio.example/", GameScreen.requestNames()[mode]);

        params.add("appname", "YOUR_APP_ID");
        params.add("gamestage", "Stage"+stage);
        params.add("playername", game.playerName);
        params.add("leaderboardplayerid", game.playerId);            
        params.add("playercountry", game.getMobileCountryCode().toUpperCase());
        params.add("gamescore", game.lastScore + "");
        params.add("order", "desc");
        params.add("rows", "100");
        params.add("leaderboardpasskey", "YOUR_LEADERBOARD_PASSKEY");

        Connection con = new Connection(110);
        con.post = true;
        con.setParams(params);

        SoapClient soapClient = new SoapClient("http://www.studio.example/ads/AdWebService.asmx");            
        
        try
        {
            soapClient.call(GameScreen.requestUrls()[mode], con);
            Object reply2 = con.getResponse();
            reply += reply2.toString();

            game.boardRaw[stage] = reply;
            // A reply without "Error:" counts as a successful post and sets the stored flag
            // post<stage> to 1.
            if(game.boardRaw[stage].indexOf("Error:") == -1)
            {
                // remember that the score for this stage was posted
                new SettingsStore().putInt("post"+stage,1);
            }
        }
        catch (Exception e)
        {            
            game.boardStatus[stage] = "No data connection or server currently not available";
        }
        finally
        {
            game.boardLoaded[stage] = false;
        }        
    }
}
