/*
 * Describes one flow read from a flow XML element: a set of timed blocks plus an icon placement
 * given as comma-separated strings. The icon position is parsed into a PointF on first request and
 * cached, while width and height are parsed again from the "w,h" string on each call.
 * getBlockAtTime and getTotalDuration both scan the block list using each block's start and end
 * times.
 */
package com.melvivik.android.etext.model;

import android.graphics.PointF;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "flow")
public class Flow extends XmlDerivedObject
{
    @Attribute(name = "id")
    private int flowId;
    
    @Attribute(name = "label")
    private String label;
    
    @Attribute(name = "baseTimeOffset")
    private float baseTimeOffset;
    
    @Attribute(name = "clipsrc")
    private String clipsrc;
    
    @Attribute(name = "floworder")
    private int floworder;
    
    @Attribute(name = "iconwh")
    private String iconwh;
    
    @Attribute(name = "iconxy")
    private String iconxy;
    
    @Attribute(name = "useicon")
    private String useicon;
    
    /**
     * Not an XML attribute; a cache filled by getIconPoint from iconxy.
     */
    private PointF  iconPoint;
    
    @ElementList(inline = true, required = false)
    private List<Block> blocks;

    public String getClipsrc()
    {
        return clipsrc;
    }


    public void setClipsrc(String clipsrc)
    {
        this.clipsrc = clipsrc;
    }


    public int getFloworder()
    {
        return floworder;
    }


    public void setFloworder(int floworder)
    {
        this.floworder = floworder;
    }


    public String getIconwh()
    {
        return iconwh;
    }


    public void setIconwh(String iconwh)
    {
        this.iconwh = iconwh;
    }


    public String getIconxy()
    {
        return iconxy;
    }


    public void setIconxy(String iconxy)
    {
        this.iconxy = iconxy;
    }


    public String getUseicon()
    {
        return useicon;
    }


    public void setUseicon(String useicon)
    {
        this.useicon = useicon;
    }


    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public int getFlowId()
    {
        return flowId;
    }

    public void setFlowId(int flowId)
    {
        this.flowId = flowId;
    }

    public float getBaseTimeOffset()
    {
        return baseTimeOffset;
    }

    public void setBaseTimeOffset(float baseTimeOffset)
    {
        this.baseTimeOffset = baseTimeOffset;
    }

    public List<Block> getBlocks()
    {
        return blocks;
    }

    public void setBlocks(List<Block> blocks)
    {
        this.blocks = blocks;
    }
    
    /**
     * Parses "x,y" such as "12.5,40" into PointF(12.5, 40) and keeps it; when the text does not
     * split into exactly two items nothing is cached, null is returned, and the next call parses
     * again.
     */
    public PointF getIconPoint()
    {
        if(iconPoint == null)
        {
            String[] items = iconxy.split(",");
            if(items != null && items.length == 2)
            {
                float x = Float.parseFloat(items[0]);
                float y = Float.parseFloat(items[1]);
                iconPoint = new PointF(x, y);
            }
        }
        
        return iconPoint;
    }

    
    /**
     * For an iconwh of "40,25" this returns 40; a null value, or any number of items other than
     * two, gives 0.
     */
    public float getIconWidth()
    {
        float width = 0;
        
        if (iconwh != null)
        {
            String[] items = iconwh.split(",");
            
            if(items != null && items.length == 2)
            {
                width = Float.parseFloat(items[0]);
            }
        }
        
        return width;
    }
    
    
    /**
     * Uses the same parsing as getIconWidth but takes the second item, so "40,25" gives 25.
     */
    public float getIconHeight()
    {
        float height = 0;
        
        if (iconwh != null)
        {
            String[] items = iconwh.split(",");
            
            if (items != null && items.length == 2)
            {
                height = Float.parseFloat(items[1]);
            }
        }
        
        return height;
    }
    
    
    /**
     * Both bounds are inclusive and the first matching block in list order wins, so with blocks
     * [0,5] and [5,10] a time of 5 returns the first; a time in a gap between blocks returns null.
     */
    public Block getBlockAtTime(int time)
    {
        if (blocks == null)
        {
            return null;
        }
        
        for(Block block : blocks)
        {
            if(time >= block.getStartTime() && time <= block.getEndTime())
            {
                return block;
            }
        }
        
        return null;
    }

    
    // Span from the earliest block start to the latest block end.
    public int getTotalDuration() 
    {        
        if(getBlocks() != null && getBlocks().size()>0){

            // The first block seeds both extremes, so no sentinel values are needed; later blocks
            // only widen them.
            int first = 1;
            int fs = 0;
            int fe = 0;
            
            for(Block b : getBlocks())
            {      
                if(first==1)
                {
                    fs = b.getStartTime();
                    fe = b.getEndTime();
                    first = 0;
                }
                else
                {
                    if(fs > b.getStartTime())
                    {
                        fs = b.getStartTime();
                    }                         
                    if(fe < b.getEndTime())
                    {
                        fe = b.getEndTime();
                    }
                }
            }
            
            // Gaps between blocks count toward the span: blocks [10,20] and [5,12] give fs 5, fe
            // 20 and a duration of 15, and [0,5] with [10,15] also give 15.
            return fe - fs;
        }
        else
        {
            // A null or empty block list reports 0.
            return 0;
        }
    }  
    
}
