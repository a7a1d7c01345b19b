package unnamed;

/**
 * A score entry consisting of player name, score, country of origin and the player's id.
 */
public class ScoreEntry
{
    /**
     * All four fields are kept as strings, exactly as passed in.
     */
    public String name;
    public String score;
    public String playerId;
    public String country;
    
    public ScoreEntry(String name, String country, String score, String playerId)
    {
        this.name = name;
        this.country = country;
        this.score = score;
        this.playerId = playerId;
    }    
        
}
