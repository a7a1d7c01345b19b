/*
 * Runs one leaderboard SOAP request away from the calling thread and leaves its result in the
 * GameScreen arrays indexed by stage. run clears the stage's raw text and status, sets boardLoaded
 * and screenState 17, then mode 0 fetches the board and any other mode submits game.lastScore.
 * Both paths call the same endpoint, with the operation name and SOAP action picked by mode from
 * GameScreen. They store the response text in boardRaw or an error message in boardStatus, then
 * clear boardLoaded whether or not the call succeeded.
 */
package unnamed;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransport;

/**
 * Loads or submits leaderboard scores on a separate thread.
 */
public class ScoreTask extends Thread
{
    private final GameScreen game;
    /**
     * mode picks both the branch in run and the index into GameScreen.requestNames() and
     * requestUrls(); stage indexes boardRaw, boardStatus and boardLoaded.
     */
    int stage, mode;
    
    ScoreTask(GameScreen game, int mode, int stage)
    {
        this.game = game;
        this.mode = mode;
        this.stage = stage;
    }
    
    public void run()
    {
        // These resets happen before any network traffic, so while boardLoaded is true the stage's
        // previous text and message are already gone.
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
        SoapObject request = new SoapObject("http://studio.example/", GameScreen.requestNames()[mode]);

        request.addProperty("leaderboardplayerid", game.playerId);     
        request.addProperty("appName", "YOUR_APP_ID");
        request.addProperty("gamestage", "Stage"+stage);
        request.addProperty("order", "desc");
        request.addProperty("rows", "100");

        // The type is levelTimer with a leading "0" prepended, so a timer value of 3 is sent as
        // "03".
        request.addProperty("leaderboardtype", "0"+game.levelTimer);
        request.addProperty("leaderboardpasskey", "YOUR_LEADERBOARD_PASSKEY");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        
        // dotNet makes ksoap2 serialize the request in the form an ASP.NET web service expects.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
                        
        HttpTransport transport = new HttpTransport("http://www.studio.example/ads/AdWebService.asmx");
        
        try
        {
            transport.call(GameScreen.requestUrls()[mode], envelope);
            game.boardRaw[stage] = envelope.getResponse().toString();
        }
        catch (Exception e)
        {
            game.boardStatus[stage] = "No data connection or server currently not available";
        }
        finally
        {
            // Runs after success and after any exception, so the stage never stays marked as
            // loading.
            game.boardLoaded[stage]  = false;
        }
        
    }
    
    void submitScore()
    {    
        // levelTimer is zeroed before the request is built and is not among the properties this
        // submission sends.
        game.levelTimer = 0;
        SoapObject request = new SoapObject("http://studio.example/", GameScreen.requestNames()[mode]);

        request.addProperty("appname", "YOUR_APP_ID");
        request.addProperty("gamestage", "Stage"+stage);
        request.addProperty("playername", game.playerName);
        request.addProperty("leaderboardplayerid", game.playerId);            
        request.addProperty("playercountry", game.getMobileCountryCode().toUpperCase());
        request.addProperty("gamescore", game.lastScore + "");
        request.addProperty("order", "desc");
        request.addProperty("rows", "100");
        request.addProperty("leaderboardpasskey", "YOUR_LEADERBOARD_PASSKEY");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransport transport = new HttpTransport("http://www.studio.example/ads/AdWebService.asmx");            
        
        try
        {
            transport.call(GameScreen.requestUrls()[mode], envelope);
            game.boardRaw[stage] = envelope.getResponse().toString();
            // A reply is taken as accepted only when it lacks the text "Error:"; the flag is then
            // saved under "post" plus the stage, e.g. "post2" for stage 2.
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
