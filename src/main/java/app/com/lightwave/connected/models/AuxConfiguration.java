/*
 * Describes one auxiliary output slot, keyed by its position, that holds a label, a command and a
 * name. It turns the name into drawable resource ids for three color variants. Being Serializable,
 * it can be stored inside a BleSystem, which files it in a map under getPosition.
 */
package app.com.lightwave.connected.models;

import android.content.Context;
import android.content.res.Resources;

import java.io.Serializable;

public class AuxConfiguration implements Serializable
{

    private int position;
    private String label;
    private String command;
    private String name;

    public AuxConfiguration(int position)
    {
        this.position = position;
    }

    public int getDrawable(Context context)
    {
        return resolveDrawable(context, "white");
    }

    public int getBlueDrawable(Context context)
    {
        return resolveDrawable(context, "blue");
    }

    public int getGrayDrawable(Context context)
    {
        return resolveDrawable(context, "gray");
    }

    /**
     * Builds the resource name from the name, an underscore and the color, so a name of "aux1"
     * asked for "blue" looks up the drawable "aux1_blue". Android's getIdentifier returns 0 when
     * no such drawable exists.
     */
    private int resolveDrawable(Context context, String color)
    {
        Resources resources = context.getResources();
        return resources.getIdentifier(this.getAuxName() + "_" + color, "drawable", context.getPackageName());
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public String getAuxLabel()
    {
        return label;
    }

    public void setAuxLabel(String label)
    {
        this.label = label;
    }

    public String getAuxName()
    {
        return name;
    }

    public void setAuxName(String name)
    {
        this.name = name;
    }

    public String getAuxCommand()
    {
        return command;
    }

    public void setAuxCommand(String command)
    {
        this.command = command;
    }
}
