package unnamed;

/**
 * Short sayings, one of which the failed screen shows.
 */
public class QuoteList
{
    public String[] quotes = new String[] {
        "Every fall is a lesson in standing up.",
        "The river does not stop for a stone.",
        "Run again, and run further.",
        "A warrior is measured by how often he rises.",
        "The path is long, but your legs are strong.",
        "Even the lion misses sometimes."
    };
}
