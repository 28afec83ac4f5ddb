package com.lanvino.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.lanvino.R;

/**
 * <p>Ícone baseado em uma fonte.</p>
 *
 */
public class FontIcon extends TextView{

    /**
     * fonte que é utilizada para renderizar o ícone.
     */
    private static Typeface typeface;

    //==================================================================================//
    // 						[COSNTRUTORES]
    //==================================================================================//

    public FontIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FontIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontIcon(Context context){
        super(context);
        init();
    }

    /**
     * In edit mode no font asset is loaded and a preview string resource is shown. Otherwise the
     * text from XML is read as a hex code and replaced by its glyph.
     */
    private void init(){

        //determina o alinhamento do texto para centralizado
        setGravity(Gravity.CENTER);

        //caso esteja em modo edição, define a preview padrão do ícone
        if(isInEditMode()) this.setText(getContext().getString(R.string.font_icon_preview));
        else setIcon(getText().toString()); //caso contrário, define o ícone explicitamente passado
    }


    /**
     * Define o ícone a partir de um recurso de string com o código hexadecimal do caractere.
     *
     * @param id id do recurso de string
     */
    public void setIcon(int id){
        setIcon(getContext().getString(id));
    }

    /**
     * Define o ícone a partir do código hexadecimal do caractere na fonte.
     * Códigos inválidos são ignorados.
     *
     * @param iconString código hexadecimal do caractere
     */
    public void setIcon(String iconString){

        // On any failure, such as empty or non-hex text, the text stays unchanged. The font is
        // reloaded on every call into the static field that all instances share.
        try{
            typeface = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
            // Base-16 parse, e.g. "e900" becomes char 0xE900. The char cast keeps only the low 16
            // bits.
            char convertedIconString = (char) Integer.parseInt(iconString, 16);
            setText(String.valueOf(convertedIconString));
            setTypeface(typeface);
        }
        catch(Exception e){

        }
    }

    /**
     * In edit mode the superclass layout and finish-inflate calls are skipped.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        if(!isInEditMode()) super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onFinishInflate(){
        if(!isInEditMode()) super.onFinishInflate();
    }

}
