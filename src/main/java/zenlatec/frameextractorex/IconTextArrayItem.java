/*
 * Holds one list row's movie file path and its display text, which MainActivity sets to the
 * movie's formatted date.
 */
package zenlatec.frameextractorex;

public class IconTextArrayItem
{
    private String moviePath;
    private String text;


    public IconTextArrayItem(String moviePath,String text)
    {
        this.moviePath = moviePath;
        this.text = text;
    }

    public String getMoviePath()
    {
        return this.moviePath;
    }

    public void setMoviePath(String moviePath)
    {
        this.moviePath = moviePath;
    }

    public String getText()
    {
        return this.text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

}
