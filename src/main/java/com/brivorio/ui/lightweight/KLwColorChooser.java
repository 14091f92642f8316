/*
 * A color picker panel that keeps one packed ARGB int in sync across a clickable palette, four
 * channel spinners, a hex text field and a preview square, and wraps it in a KLwOptionPane dialog.
 * Every edit goes through applyColor, which normalizes alpha, stores the value, pushes it to each
 * control except the one that produced it, and notifies action listeners. The updating flag and
 * each spinner's ignoreChanges flag keep values written by the code from echoing back as user
 * edits. When an undo manager is given, a state is saved before each user edit, and complete hands
 * the current color as an Integer to the listener given to startDialog.
 */
package com.brivorio.ui.lightweight;

import com.brivorio.i18n.Translator;
import com.brivorio.master.CompletionListener;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Vector;

import org.zaval.data.event.TextEvent;
import org.zaval.data.event.TextListener;
import org.zaval.lw.LwBorderLayout;
import org.zaval.lw.LwCanvas;
import org.zaval.lw.LwComponent;
import org.zaval.lw.LwConstraints;
import org.zaval.lw.LwFlowLayout;
import org.zaval.lw.LwLabel;
import org.zaval.lw.LwPanel;
import org.zaval.lw.event.LwActionEvent;
import org.zaval.lw.event.LwActionListener;
import org.zaval.lw.event.LwMouseEvent;
import org.zaval.lw.event.LwMouseListener;
import org.zaval.lw.mask.LwMaskTextField;
import org.zaval.misc.Alignment;

public class KLwColorChooser extends LwPanel implements CompletionListener, TextListener {
  KLwOptionPane optionPane;
  /**
   * Packed as 0xAARRGGBB, with alpha in the top byte.
   */
  int color=0;
  boolean allowAlpha;
  /**
   * When set, palette picks keep the current alpha byte and change only RGB.
   */
  boolean protectAlpha;
  
  PaletteCanvas palette;
  LwCanvas preview;
  ShiftedSpin alphaSlider;
  ShiftedSpin redSlider;
  ShiftedSpin greenSlider;
  ShiftedSpin blueSlider;
  LwMaskTextField hexField;
  CompletionListener dialogListener;

  Undoable undoManager; //undo and redo manager

  public KLwColorChooser(String title, Object[] options, int defaultColor, boolean allowAlpha) {
   this(title,options,defaultColor,allowAlpha,null);
  };
  public KLwColorChooser(String title, Object[] options, int defaultColor, boolean allowAlpha, Undoable undoManager) {
   this.undoManager=undoManager;
   this.allowAlpha=allowAlpha;
   LwPanel panel=this;
   panel.setLwLayout(new LwBorderLayout());
   palette=new PaletteCanvas();
   panel.add(LwBorderLayout.WEST,palette);

   LwPanel ctrlPanel=new LwPanel();
   ctrlPanel.setInsets(4,4,4,4);
   ctrlPanel.setLwLayout(new LwFlowLayout(0,4,1));

   LwPanel numberPanel=new LwPanel();
   numberPanel.setLwLayout(new GridLayout2(2));

   LwConstraints lCnst=new LwConstraints();
   LwConstraints eCnst=new LwConstraints();
   lCnst.ax=Alignment.RIGHT; eCnst.ax=Alignment.LEFT;
   lCnst.ay=eCnst.ay=0;
   lCnst.fill=eCnst.fill=0;

   numberPanel.add(lCnst,new LwLabel(Translator.get(getClass(),"alpha")));
   numberPanel.add(eCnst,(alphaSlider=new ShiftedSpin(0) {{enableLoop(false);shift=24;label="Alpha";setBound(0,255);ignoreChanges=false;}}));
   alphaSlider.setEnabled(allowAlpha);
   numberPanel.add(lCnst,new LwLabel(Translator.get(getClass(),"red")));
   numberPanel.add(eCnst,(redSlider=new ShiftedSpin(0) {{enableLoop(false);shift=16;label="Red";setBound(0,255);ignoreChanges=false;}}));

   numberPanel.add(lCnst,new LwLabel(Translator.get(getClass(),"green")));
   numberPanel.add(eCnst,(greenSlider=new ShiftedSpin(0) {{enableLoop(false);shift=8;label="Green";setBound(0,255);ignoreChanges=false;}}));

   numberPanel.add(lCnst,new LwLabel(Translator.get(getClass(),"blue")));
   numberPanel.add(eCnst,(blueSlider=new ShiftedSpin(0) {{enableLoop(false);shift=0;label="Blue";setBound(0,255);ignoreChanges=false;}}));
   
   numberPanel.add(lCnst,new LwLabel(Translator.get(getClass(),"hex")));
   numberPanel.add(eCnst,(hexField=new LwMaskTextField("","xxxxxxxx")));
   hexField.getTextRender().setFont(new Font("Monospaced",Font.PLAIN,12));
   hexField.getTextModel().addTextListener(this);

   ctrlPanel.add(numberPanel);
   preview=new LwCanvas();
   preview.setPSSize(64,64);
   preview.getViewMan(true).setBorder("br.sunken2");
   ctrlPanel.add(preview);
   panel.add(LwBorderLayout.EAST,ctrlPanel);

   // Making the stored color differ from the default stops the equality check in applyColor from
   // returning early, so every control gets filled on the first call.
   color=defaultColor-1;
   applyColor(defaultColor,null);
    optionPane=new KLwOptionPane(title,panel,KLwOptionPane.PLAIN_MESSAGE,null,options,null,null);
  };

  public void setTitle(String title) {
    optionPane.setTitle(title);
  };

  public int getColor() {
    return color;
  };

  public void setColor(int argb) {
    applyColor(argb,null);
  };

  private boolean updating;
  private void applyColor(int argb, Object src) {
    // Nested calls restore the outer flag, so only the outermost call fires an action event.
    boolean wasUpdating=updating;
    try {
      updating=true;
      // Without alpha the color is forced opaque, e.g. 0x00123456 becomes 0xff123456.
      if (!allowAlpha) argb|=0xff000000;
      // Example: the current color 0x80ff0000 and a palette pick of 0xff00ff00 give 0x8000ff00.
      if (protectAlpha && src==palette) argb=(color&0xff000000)|(argb&0xffffff);

      if (color==argb) return;
      color=argb;

      // Skipping the source keeps the control the user is editing from being rewritten under them.
      if (src!=alphaSlider) alphaSlider.setFromColor(argb);
      if (src!=redSlider) redSlider.setFromColor(argb);
      if (src!=greenSlider) greenSlider.setFromColor(argb);
      if (src!=blueSlider) blueSlider.setFromColor(argb);
      if (src!=hexField) {
        // Masking to a long stops sign extension, and padding gives at least eight digits; e.g.
        // 0xff0000ff gives "ff0000ff", or "0000ff" when alpha is off.
        String s="00000000"+java.lang.Long.toHexString(argb&0xffffffffL);
        hexField.setText(s.substring(s.length()-(allowAlpha?8:6)));
      };
      preview.setBackground(new Color(argb));
      if (!wasUpdating) fireLwActionEvent();
    } finally {
      updating=wasUpdating;
    };
  };

  public void setAllowAlpha(boolean allowAlpha) {
    this.allowAlpha=allowAlpha; int saveColor=color;
    // The mask width matches the number of digits applyColor writes.
    hexField.setMask(allowAlpha?"xxxxxxxx":"xxxxxx");
    // As in the constructor, the stored color is made to differ so the hex field is rewritten.
    color=saveColor-1;
    applyColor(saveColor,null);
    alphaSlider.setEnabled(allowAlpha);
  }

  public void setProtectAlpha(boolean protectAlpha) {
    this.protectAlpha=protectAlpha;
  }

  private Vector  listeners = null;
  public void fireLwActionEvent() {
    if (listeners==null) return;
    LwActionEvent ne=new LwActionEvent(this,"color");
    for (Enumeration enumeration = listeners.elements();enumeration.hasMoreElements();)
      ((LwActionListener) enumeration.nextElement()).actionPerformed(ne);
  };

  public void addLwActionListener(LwActionListener l) {
    if (l==null) return;
    if (listeners == null)
      listeners = new Vector(1);
    // Removing first means a listener is never held twice; a repeated add moves it to the end.
    listeners.removeElement(l);
    listeners.addElement(l);
  };
  public void removeLwActionListener(LwActionListener l) {
    if (l==null || listeners == null) return;
    listeners.removeElement(l);
  };

  public void startDialog(LwComponent parentComponent, CompletionListener l, Object listenerContext) {
    dialogListener=l;
    // The chooser registers itself as the pane's completion listener, so the result passes through
    // complete before it reaches l.
    optionPane.startDialog(parentComponent, this, listenerContext);
    applyColor(color,null);
  };

  void applyHexText() {
    // An empty field is skipped because parseLong rejects an empty string.
    if (hexField.getText().length()==0) return;
    // The cast keeps the low 32 bits, e.g. "ff336699" gives 0xff336699, and six digits leave alpha
    // zero until applyColor forces it when alpha is off.
    applyColor((int)java.lang.Long.parseLong(hexField.getText(),16),hexField);
  };

  public void complete(Object context, Object option, Object value) {
    // The option and value from the pane are ignored, and the chooser's own color is reported.
    dialogListener.complete(context, option, new Integer(color));
  };

  public void textInserted(TextEvent ev) {
    // Text written by applyColor arrives while updating is set and is not treated as a user edit.
    if (!updating) {
      if(undoManager!=null) undoManager.saveState("undoChangeColorHex");
      applyHexText();
    }
  };

  public void textRemoved(TextEvent ev) {
    if (!updating) {
      if(undoManager!=null) undoManager.saveState("undoChangeColorHex");
      applyHexText();
    }
  };

  public void textUpdated(TextEvent ev) {
    if (!updating) {
      if(undoManager!=null) undoManager.saveState("undoChangeColorHex");
      applyHexText();
    }
  };

  /**
   * A spinner for one 8-bit channel that sits at bit offset shift in the ARGB value.
   */
  class ShiftedSpin extends DecimalSpin {
    int shift;
    /**
     * This starts true and is cleared only at the end of each instance's initializer block, so
     * setting bounds during construction does not apply a color.
     */
    boolean ignoreChanges=true;
    String label;
    ShiftedSpin(int x) {super(x);};

    void setFromColor(int color) {
      boolean oldIgnore=ignoreChanges;
      try {
        ignoreChanges=true;
        // Example: shift 16 and color 0xff336699 give 0x33.
        setValue((color>>>shift)&255);
      } finally {
        ignoreChanges=oldIgnore;
      }
    }

    int getShiftedValue() { return getValue()<<shift; }

    protected void valueChanged() {
      if(!ignoreChanges && undoManager!=null) undoManager.saveState("undoChangeColor"+label);
      super.valueChanged();
      // Clears this channel's byte and inserts the new value, e.g. shift 8, color 0xff336699 and
      // value 0x10 give 0xff331099.
      if(!ignoreChanges) forwardApplyColor(KLwColorChooser.this,(color&(~(255<<shift)))|(getValue()<<shift),this);
    }
  }

  /**
   * A 16 by 15 grid of cells: columns 0 to 14 hold the color cube, column 15 holds grays, and row
   * 14 holds black, a color without alpha and white.
   */
  class PaletteCanvas extends LwCanvas implements LwMouseListener {
    private final KLwColorChooser owner = KLwColorChooser.this;

    PaletteCanvas() { super(); setPSSize(cellSize*16,cellSize*15); };
    public void paint(Graphics gr) {
      int pos=0; int s=cellSize; int row,col;
      // Steps of 0x33 give six levels per channel and 216 colors, and skipping the six grays
      // leaves 210, which fill rows 0 to 13 of 15 columns.
      for(int r=0;r<=255;r+=0x33) {
        for(int g=0;g<=255;g+=0x33) {
          for(int b=0;b<=255;b+=0x33) {
            if (r==g && r==g && r==b) continue;
            row=pos/15; col=pos%15; pos++;
            gr.setColor(new Color(0xff000000|(r<<16)|(g<<8)|b));
            gr.fillRect(col*s,row*s,s,s);
          };
        };
      };
      pos=0;
      // Fifteen grays from 0x00 to 0xee, one per row of column 15.
      for(int g=0;g<255;g+=0x11) {
        gr.setColor(new Color(0xff000000|(g<<16)|(g<<8)|g));
        gr.fillRect(15*s,pos*s,s,s);
        pos++;
      };
      // In the bottom row, cells 0 to 4 are black, cells 5 to 9 are an outlined box crossed by a
      // red line, and cells 10 to 14 are white.
      gr.setColor(Color.black); gr.fillRect(0,14*s,5*s,s);
      gr.setColor(Color.white); gr.fillRect(10*s,14*s,5*s,s);
      gr.setColor(Color.gray); gr.drawRect(5*s,14*s,5*s,s);
      gr.setColor(Color.red); gr.drawLine(5*s+1,15*s-1,10*s-1,14*s+1);
    };

    /**
     * Must mirror the layout drawn in paint, or clicks pick colors that differ from what is shown.
     */
    int colorAt(int x, int y) {
      int col=x/cellSize; int row=y/cellSize;
      if (col==15) {
        // Matches the gray ramp in paint, e.g. row 3 gives 0xff333333.
        int c=row*0x11;
        return 0xff000000|(c<<16)|(c<<8)|c;
      };
      if (row==14) {
        if (col<5) return 0xff000000;
        else if (col<10) {
          // Without alpha the current color comes back unchanged; otherwise its alpha is cleared.
          if (!owner.allowAlpha) return owner.color;
          else return 0x00ffffff&owner.color;
        }
        else return 0xffffffff;
      };
      int pos=0;
      for(int r=0;r<=255;r+=0x33) {
        for(int g=0;g<=255;g+=0x33) {
          for(int b=0;b<=255;b+=0x33) {
            if (r==g && r==g && r==b) continue;
            if (row==pos/15 && col==pos%15) return 0xff000000|(r<<16)|(g<<8)|b;
            pos++;
          };
        };
      };
      // Points outside every cell return the current color, so the click changes nothing.
      return owner.color;
    };

    /**
     * Each click saves one undo state, applies the picked color and commits the change as one
     * step.
     */
    public void mousePressed(LwMouseEvent e) { if(owner.undoManager!=null) owner.undoManager.saveState("undoPickColor"); forwardApplyColor(owner,colorAt(e.getX(),e.getY()),this); if(owner.undoManager!=null) owner.undoManager.commitChange(); };
    public void mouseReleased(LwMouseEvent e) {};
    public void mouseClicked(LwMouseEvent e) {};
    public void mouseEntered(LwMouseEvent e) {};
    public void mouseExited(LwMouseEvent e) {};
  };
  static final int cellSize=10;
  /**
   * A static route that lets the inner classes reach the private applyColor.
   */
  static void forwardApplyColor(KLwColorChooser chooser, int argb, Object src) {
    chooser.applyColor(argb,src);
  }
}
