/*
 * Implements an on-screen keyboard that turns taps into Windows virtual-key codes and passes each
 * one to SendKeyButton on the video view's sm field. Init must run once the activity's layout is
 * in place: it finds every key view, hides the keyboard and attaches one of three click listeners
 * to each key. Ordinary and function keys send a press and then a release, and afterwards release
 * any latched modifier. Shift, Ctrl and Alt are check boxes that send only a press or only a
 * release, so they stay held across the next key. All three listeners write the shared keycode
 * field before sending.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * SPA GUI - On Screen Keyboard
 * 
 */
public class SPAKeyboard
{
    /**
     * Root view of the whole keyboard. Init hides it; OpenKeyboard, CloseKeyboard and the close
     * button switch its visibility.
     */
    private View spaKeyboard;
    /**
     * Every view lookup goes through this activity. The close-button handler casts it to
     * RemoteConsoleActivity, so the parent passed in must be one.
     */
    private Activity aParent;
    /**
     * Each key event goes to SendKeyButton on this view's sm field. The constructor replaces the
     * null default, so any key click needs a non-null view here.
     */
    private VideoView m_videoview = null;

    /**
     * The three layout-switch buttons and the close button are handled by
     * mKeyboardFunctionButtonListener, which returns early for them and sends no key.
     */
    private ImageButton bCloseKB;
    private Button bSwitchToChar;
    private Button bSwitchToNum;
    private Button bSwitchToFN;
    
    /**
     * Exactly one of these three layouts is visible after Init. OpenKeyboard and every switch case
     * keep that rule by hiding two and showing one.
     */
    private LinearLayout llKeyboardNum;
    private LinearLayout llKeyboardChar;
    private LinearLayout llKeyboardFN;

    /**
     * Navigation and editing keys. The function listener maps each one to a fixed virtual-key code
     * and sends a press followed by a release.
     */
    private ImageButton BackButton;
    private ImageButton UpButton;
    private ImageButton DownButton;
    private ImageButton LeftButton;
    private ImageButton RightButton;
    private ImageButton EnterButton;
    private ImageButton SpaceButton;
    private ImageButton WinButton;
    /**
     * Ctrl, Shift and Alt are check boxes so they can latch. A checked box means its press has
     * been sent and its release has not.
     */
    private CheckBox CtrlButton;
    private CheckBox ShiftButton;
    private CheckBox AltButton;
    private Button TabButton;
    private Button DelButton;
    private Button EscButton;
    private Button sysrqButton;
    
    /**
     * F1 to F12 use mNormalButtonListener, like the letter and digit keys, not the function
     * listener.
     */
    private Button f1Button;
    private Button f2Button;
    private Button f3Button;
    private Button f4Button;
    private Button f5Button;
    private Button f6Button;
    private Button f7Button;
    private Button f8Button;
    private Button f9Button;
    private Button f10Button;
    private Button f11Button;
    private Button f12Button;

    /**
     * Letter keys in three rows. Each one sends one letter code, whatever the case, because case
     * comes only from the Shift latch.
     */
    private Button qButton;
    private Button wButton;
    private Button eButton;
    private Button rButton;
    private Button tButton;
    private Button yButton;
    private Button uButton;
    private Button iButton;
    private Button oButton;
    private Button pButton;

    private Button aButton;
    private Button sButton;
    private Button dButton;
    private Button fButton;
    private Button gButton;
    private Button hButton;
    private Button jButton;
    private Button kButton;
    private Button lButton;

    private Button zButton;
    private Button xButton;
    private Button cButton;
    private Button vButton;
    private Button bButton;
    private Button nButton;
    private Button mButton;
    
    /* Number KB */
    private Button oneButton;
    private Button twoButton;
    private Button threeButton;
    private Button fourButton;
    private Button fiveButton;
    private Button sixButton;
    private Button sevenButton;
    private Button eightButton;
    private Button nineButton;
    private Button zeroButton;

    /**
     * Punctuation keys, mapped in mNormalButtonListener to the Windows OEM virtual-key codes.
     */
    private Button oemOpenBracketsButton;
    private Button oemCloseBracketsButton;
    private Button oemPipeButton;
    private Button oemTildeButton;
    private Button oemSemicolonButton;
    private Button oemQuotesButton;
    private Button commaButton;
    private Button oemPeriodButton;
    private Button oemQuestionButton;
    private Button minusButton;
    private Button oemPlusButton;

    /**
     * Static, so every instance shares it and other classes can read it. OpenKeyboard sets it
     * true; CloseKeyboard and the close button set it false.
     */
    public static Boolean ShowKeyboard=false;
    /* Windows virtual-key code sent to the remote console */
    private int keycode = 0;
    private int CtrlButtonStatus=0;
    private int AltButtonStatus=0;
    private int ShiftButtonStatus=0;

	/**
	 * Only stores the two references and looks up no views. Init has to be called after the
	 * activity's content view is set and before any other method.
	 */
	public SPAKeyboard(Activity parent, VideoView videoview)
	{
		aParent=parent;
		m_videoview=videoview;
	}
	
	/**
	 * Looks up each key by resource id and attaches a listener. The listener fields are instance
	 * initializers, so they are already assigned when this runs.
	 */
	public void Init()
	{
		// findViewById returns null when the id is not in the activity's current layout, and the
		// setVisibility call would then throw. So the keyboard layout must already be inflated.
		spaKeyboard = aParent.findViewById(R.id.SPAKeyboard);
		spaKeyboard.setVisibility(View.GONE);
        
		// The character layout is the default page, matching what OpenKeyboard shows.
		llKeyboardChar = (LinearLayout) aParent.findViewById(R.id.KeyboardChar);
		llKeyboardChar.setVisibility(View.VISIBLE);
        llKeyboardNum = (LinearLayout) aParent.findViewById(R.id.KeyboardNum);
        llKeyboardNum.setVisibility(View.GONE);
        llKeyboardFN = (LinearLayout) aParent.findViewById(R.id.KeyboardFN);
        llKeyboardFN.setVisibility(View.GONE);

        // All three switch buttons share the function listener, which tells them apart by view id.
        bSwitchToChar = (Button) aParent.findViewById(R.id.SwitchToChar);
        bSwitchToChar.setOnClickListener(mKeyboardFunctionButtonListener);        
        bSwitchToNum = (Button) aParent.findViewById(R.id.SwitchToNum);
        bSwitchToNum.setOnClickListener(mKeyboardFunctionButtonListener);
        bSwitchToFN = (Button) aParent.findViewById(R.id.SwitchToFN);
        bSwitchToFN.setOnClickListener(mKeyboardFunctionButtonListener);

        // The close button also makes the activity's menu visible again, which CloseKeyboard does
        // not do.
        bCloseKB = (ImageButton) aParent.findViewById(R.id.CloseKB);
        bCloseKB.setOnClickListener(mKeyboardFunctionButtonListener);
        
        BackButton=(ImageButton) aParent.findViewById(R.id.Backspace);
        BackButton.setOnClickListener(mKeyboardFunctionButtonListener);

        // Modifiers use mCombinationButtonListener, so one tap sends only a press or only a
        // release.
        CtrlButton=(CheckBox) aParent.findViewById(R.id.Ctrl);
        CtrlButton.setOnClickListener(mCombinationButtonListener);
        
        // Win is a one-shot key here: it gets the function listener and so does not latch like
        // Ctrl or Alt.
        WinButton=(ImageButton) aParent.findViewById(R.id.Win);
        WinButton.setOnClickListener(mKeyboardFunctionButtonListener);

        AltButton=(CheckBox) aParent.findViewById(R.id.Alt);
        AltButton.setOnClickListener(mCombinationButtonListener);
        
        SpaceButton=(ImageButton) aParent.findViewById(R.id.Space);
        SpaceButton.setOnClickListener(mKeyboardFunctionButtonListener);

        ShiftButton=(CheckBox) aParent.findViewById(R.id.Shift);
        ShiftButton.setOnClickListener(mCombinationButtonListener);
        
        TabButton=(Button) aParent.findViewById(R.id.Tab);
        TabButton.setOnClickListener(mKeyboardFunctionButtonListener);

        EnterButton=(ImageButton) aParent.findViewById(R.id.Enter);
        EnterButton.setOnClickListener(mKeyboardFunctionButtonListener);

        DelButton=(Button) aParent.findViewById(R.id.Del);
        DelButton.setOnClickListener(mKeyboardFunctionButtonListener);

        EscButton=(Button) aParent.findViewById(R.id.Esc);
        EscButton.setOnClickListener(mKeyboardFunctionButtonListener);
        
        UpButton=(ImageButton) aParent.findViewById(R.id.Up);
        UpButton.setOnClickListener(mKeyboardFunctionButtonListener);

        DownButton=(ImageButton) aParent.findViewById(R.id.Down);
        DownButton.setOnClickListener(mKeyboardFunctionButtonListener);

        LeftButton=(ImageButton) aParent.findViewById(R.id.Left);
        LeftButton.setOnClickListener(mKeyboardFunctionButtonListener);

        RightButton=(ImageButton) aParent.findViewById(R.id.Right);
        RightButton.setOnClickListener(mKeyboardFunctionButtonListener);
        
        // Function keys and SysRq use the normal listener, which sends a press and a release and
        // then clears any latched modifiers.
        f1Button = (Button) aParent.findViewById(R.id.f1);
        f1Button.setOnClickListener(mNormalButtonListener);
        f2Button = (Button) aParent.findViewById(R.id.f2);
        f2Button.setOnClickListener(mNormalButtonListener);
        f3Button = (Button) aParent.findViewById(R.id.f3);
        f3Button.setOnClickListener(mNormalButtonListener);
        f4Button = (Button) aParent.findViewById(R.id.f4);
        f4Button.setOnClickListener(mNormalButtonListener);
        f5Button = (Button) aParent.findViewById(R.id.f5);
        f5Button.setOnClickListener(mNormalButtonListener);
        f6Button = (Button) aParent.findViewById(R.id.f6);
        f6Button.setOnClickListener(mNormalButtonListener);
        f7Button = (Button) aParent.findViewById(R.id.f7);
        f7Button.setOnClickListener(mNormalButtonListener);
        f8Button = (Button) aParent.findViewById(R.id.f8);
        f8Button.setOnClickListener(mNormalButtonListener);
        f9Button = (Button) aParent.findViewById(R.id.f9);
        f9Button.setOnClickListener(mNormalButtonListener);
        f10Button = (Button) aParent.findViewById(R.id.f10);
        f10Button.setOnClickListener(mNormalButtonListener);
        f11Button = (Button) aParent.findViewById(R.id.f11);
        f11Button.setOnClickListener(mNormalButtonListener);
        f12Button = (Button) aParent.findViewById(R.id.f12);
        f12Button.setOnClickListener(mNormalButtonListener);
        sysrqButton = (Button) aParent.findViewById(R.id.SysRq);
        sysrqButton.setOnClickListener(mNormalButtonListener);
        
        // Letter keys in keyboard-row order. Each id maps to its own virtual-key code in
        // mNormalButtonListener.
        qButton = (Button) aParent.findViewById(R.id.q);
        qButton.setOnClickListener(mNormalButtonListener);
        wButton = (Button) aParent.findViewById(R.id.w);
        wButton.setOnClickListener(mNormalButtonListener);
        eButton = (Button) aParent.findViewById(R.id.e);
        eButton.setOnClickListener(mNormalButtonListener);
        rButton = (Button) aParent.findViewById(R.id.r);
        rButton.setOnClickListener(mNormalButtonListener);
        tButton = (Button) aParent.findViewById(R.id.t);
        tButton.setOnClickListener(mNormalButtonListener);
        yButton = (Button) aParent.findViewById(R.id.y);
        yButton.setOnClickListener(mNormalButtonListener);
        uButton = (Button) aParent.findViewById(R.id.u);
        uButton.setOnClickListener(mNormalButtonListener);
        iButton = (Button) aParent.findViewById(R.id.i);
        iButton.setOnClickListener(mNormalButtonListener);
        oButton = (Button) aParent.findViewById(R.id.o);
        oButton.setOnClickListener(mNormalButtonListener);
        pButton = (Button) aParent.findViewById(R.id.p);
        pButton.setOnClickListener(mNormalButtonListener);
        
        aButton = (Button) aParent.findViewById(R.id.a);
        aButton.setOnClickListener(mNormalButtonListener);
        sButton = (Button) aParent.findViewById(R.id.s);
        sButton.setOnClickListener(mNormalButtonListener);
        dButton = (Button) aParent.findViewById(R.id.d);
        dButton.setOnClickListener(mNormalButtonListener);
        fButton = (Button) aParent.findViewById(R.id.f);
        fButton.setOnClickListener(mNormalButtonListener);
        gButton = (Button) aParent.findViewById(R.id.g);
        gButton.setOnClickListener(mNormalButtonListener);
        hButton = (Button) aParent.findViewById(R.id.h);
        hButton.setOnClickListener(mNormalButtonListener);
        jButton = (Button) aParent.findViewById(R.id.j);
        jButton.setOnClickListener(mNormalButtonListener);
        kButton = (Button) aParent.findViewById(R.id.k);
        kButton.setOnClickListener(mNormalButtonListener);
        lButton = (Button) aParent.findViewById(R.id.l);
        lButton.setOnClickListener(mNormalButtonListener);
        
        zButton = (Button) aParent.findViewById(R.id.z);
        zButton.setOnClickListener(mNormalButtonListener);
        xButton = (Button) aParent.findViewById(R.id.x);
        xButton.setOnClickListener(mNormalButtonListener);
        cButton = (Button) aParent.findViewById(R.id.c);
        cButton.setOnClickListener(mNormalButtonListener);
        vButton = (Button) aParent.findViewById(R.id.v);
        vButton.setOnClickListener(mNormalButtonListener);
        bButton = (Button) aParent.findViewById(R.id.b);
        bButton.setOnClickListener(mNormalButtonListener);
        nButton = (Button) aParent.findViewById(R.id.n);
        nButton.setOnClickListener(mNormalButtonListener);
        mButton = (Button) aParent.findViewById(R.id.m);
        mButton.setOnClickListener(mNormalButtonListener);
        
        /* Number KB */
        oneButton = (Button) aParent.findViewById(R.id.one);
        oneButton.setOnClickListener(mNormalButtonListener);
        // Digit keys map to virtual-key codes 48 to 57 in mNormalButtonListener.
        twoButton = (Button) aParent.findViewById(R.id.two);
        twoButton.setOnClickListener(mNormalButtonListener);
        threeButton = (Button) aParent.findViewById(R.id.three);
        threeButton.setOnClickListener(mNormalButtonListener);
        fourButton = (Button) aParent.findViewById(R.id.four);
        fourButton.setOnClickListener(mNormalButtonListener);
        fiveButton = (Button) aParent.findViewById(R.id.five);
        fiveButton.setOnClickListener(mNormalButtonListener);
        sixButton = (Button) aParent.findViewById(R.id.six);
        sixButton.setOnClickListener(mNormalButtonListener);
        sevenButton = (Button) aParent.findViewById(R.id.seven);
        sevenButton.setOnClickListener(mNormalButtonListener);
        eightButton = (Button) aParent.findViewById(R.id.eight);
        eightButton.setOnClickListener(mNormalButtonListener);
        nineButton = (Button) aParent.findViewById(R.id.nine);
        nineButton.setOnClickListener(mNormalButtonListener);
        zeroButton = (Button) aParent.findViewById(R.id.zero);
        zeroButton.setOnClickListener(mNormalButtonListener);
        
        // Each punctuation button maps to one OEM virtual-key code. Shift gives the second symbol
        // on the same key.
        oemOpenBracketsButton = (Button) aParent.findViewById(R.id.oemOpenBrackets);
        oemOpenBracketsButton.setOnClickListener(mNormalButtonListener);
        oemCloseBracketsButton = (Button) aParent.findViewById(R.id.oemCloseBrackets);
        oemCloseBracketsButton.setOnClickListener(mNormalButtonListener);
        oemPipeButton = (Button) aParent.findViewById(R.id.oemPipe);
        oemPipeButton.setOnClickListener(mNormalButtonListener);
        oemTildeButton = (Button) aParent.findViewById(R.id.oemTilde);
        oemTildeButton.setOnClickListener(mNormalButtonListener);
        oemSemicolonButton = (Button) aParent.findViewById(R.id.oemSemicolon);
        oemSemicolonButton.setOnClickListener(mNormalButtonListener);
        oemQuotesButton = (Button) aParent.findViewById(R.id.oemQuotes);
        oemQuotesButton.setOnClickListener(mNormalButtonListener);
        commaButton = (Button) aParent.findViewById(R.id.comma);
        commaButton.setOnClickListener(mNormalButtonListener);
        oemPeriodButton = (Button) aParent.findViewById(R.id.oemPeriod);
        oemPeriodButton.setOnClickListener(mNormalButtonListener);
        oemQuestionButton = (Button) aParent.findViewById(R.id.oemQuestion);
        oemQuestionButton.setOnClickListener(mNormalButtonListener);
        minusButton = (Button) aParent.findViewById(R.id.minus);
        minusButton.setOnClickListener(mNormalButtonListener);
        oemPlusButton = (Button) aParent.findViewById(R.id.oemPlus);
        oemPlusButton.setOnClickListener(mNormalButtonListener);

	}
	
	/**
	 * Clears the three modifier check boxes with setChecked. That calls no OnClickListener, so
	 * nothing is sent here. It then shows the character page and the keyboard root.
	 */
	public void OpenKeyboard()
	{
		ShiftButton.setChecked(false);
		CtrlButton.setChecked(false);
		AltButton.setChecked(false);
		// The flag is set before the root view is made visible, so code reading it never sees a
		// visible keyboard with the flag false.
		ShowKeyboard=true;
        // The character page is forced on each open, whichever page was showing at the last close.
        llKeyboardFN.setVisibility(View.GONE);
        llKeyboardNum.setVisibility(View.GONE);
        llKeyboardChar.setVisibility(View.VISIBLE);
		spaKeyboard.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the keyboard without touching the modifier check boxes or the activity menu. Latched
	 * modifiers stay checked until the next OpenKeyboard.
	 */
	public void CloseKeyboard()
	{
		ShowKeyboard=false;
		spaKeyboard.setVisibility(View.GONE);
	}

	/**
	 * forceLayout only marks the root view so that its next layout pass measures it again. It does
	 * not start a pass by itself.
	 */
	public void Reload()
	{
		spaKeyboard.forceLayout();
	}
	
    /**
     * Handles editing, navigation, page-switch and close taps. Key cases set keycode and fall
     * through to the send block. Page switches and close return early, so they send nothing and
     * leave any latched modifier checked.
     */
    private View.OnClickListener mKeyboardFunctionButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
             // Matching on the view id lets this one listener serve every button wired to it in
             // Init.
             int id = v.getId();

             switch (id)
             {
                  // Standard Windows virtual-key codes: Esc 27, Backspace 8, Tab 9, Enter 13,
                  // Space 32, Delete 46, left Windows key 91. The arrows are 37 left, 38 up, 39
                  // right, 40 down.
                  case R.id.Esc:
                       keycode = 27;
                       break;
                  case R.id.Backspace:
                       keycode = 8;
                       break;
                  case R.id.Tab:
                       keycode = 9;
                       break;
                  case R.id.Enter:
                       keycode = 13;
                       break;
                  case R.id.Del:
                       keycode = 46;
                       break;
                  case R.id.Win:
                       keycode = 91;
                       break;
                  case R.id.Space:
                       keycode = 32;
                       break;
                  case R.id.Down:
                       keycode = 40;
                       break;
                  case R.id.Up:
                       keycode = 38;
                       break;
                  case R.id.Left:
                       keycode = 37;
                       break;
                  case R.id.Right:
                      keycode = 39;
                      break;
                  // Each page switch hides two layouts and shows one, which keeps the
                  // one-visible-page rule.
                  case R.id.SwitchToNum:
                      llKeyboardFN.setVisibility(View.GONE);
                      llKeyboardNum.setVisibility(View.VISIBLE);
                      llKeyboardChar.setVisibility(View.GONE);
                      return;
                  case R.id.SwitchToFN:
                      llKeyboardFN.setVisibility(View.VISIBLE);
                      llKeyboardNum.setVisibility(View.GONE);
                      llKeyboardChar.setVisibility(View.GONE);
                      return;
                  case R.id.SwitchToChar:
                      llKeyboardFN.setVisibility(View.GONE);
                      llKeyboardNum.setVisibility(View.GONE);
                      llKeyboardChar.setVisibility(View.VISIBLE);
                      return;
                  // The close button does what CloseKeyboard does and also calls
                  // setMenuVisible(true) on the parent, which must be a RemoteConsoleActivity or
                  // the cast throws.
                  case R.id.CloseKB:
                      ShowKeyboard=false;
                      spaKeyboard.setVisibility(View.GONE);
        			  ((RemoteConsoleActivity)aParent).setMenuVisible(true);
                      return;
             }

             // keycode is the shared field the switch above just set. It is sent as a press (true)
             // and then a release (false), which gives one keystroke.
             m_videoview.sm.SendKeyButton(keycode, true);
             m_videoview.sm.SendKeyButton(keycode, false);

             /* release any latched modifier after the key press */
             if (ShiftButton.isChecked())
             {
                  // Latched modifiers are released only after the key. For example, tap Ctrl (162
                  // down), tap Alt (164 down), then tap Del: the code sends 46 down and up, then
                  // 164 up, then 162 up.
                  ShiftButton.setChecked(false);
                  m_videoview.sm.SendKeyButton(160, false);
             }
             if (AltButton.isChecked())
             {
                  AltButton.setChecked(false);
                  m_videoview.sm.SendKeyButton(164, false);
             }
             if (CtrlButton.isChecked())
             {
                  CtrlButton.setChecked(false);
                  m_videoview.sm.SendKeyButton(162, false);
             }
        }
   };
   
    /**
     * Sends one modifier transition. A CheckBox toggles its checked state before its
     * OnClickListener runs, so isChecked already gives the new state. Checking Shift sends 160
     * with true, and unchecking it sends 160 with false.
     */
    private View.OnClickListener mCombinationButtonListener = new View.OnClickListener()
    {
         public void onClick(View v)
         {
               // Status starts false. A view id that matches no case would therefore send a
               // release.
               boolean Status=false;
               int id = v.getId();
               switch(id)
               {
                   case R.id.Shift:
                        Status=ShiftButton.isChecked();
                        // Left Shift, left Alt and left Ctrl are virtual-key codes 160, 164 and
                        // 162. Both listeners use the same three codes to release the latches.
                        keycode = 160;
                        break;
                    case R.id.Alt:
                        Status=AltButton.isChecked();
                        keycode = 164;
                        break;
                    case R.id.Ctrl:
                        Status=CtrlButton.isChecked();
                        keycode = 162;
                        break;
             }
             // Only one transition is sent here. The matching release comes either from a second
             // tap or from the release block in the other two listeners.
             m_videoview.sm.SendKeyButton(keycode, Status);
        }
    };
    
    /**
     * Handles function, letter, digit and punctuation keys. It sets keycode from the view id,
     * sends a press and a release, and then releases latched modifiers in the order Shift, Alt,
     * Ctrl.
     */
    private View.OnClickListener mNormalButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
             int id = v.getId();
             switch (id)
             {
                  /* FN keys */
                  case R.id.f1:
                	   // F1 to F12 use the consecutive codes 112 to 123, so F(n) is 111 + n; for
                	   // example, F5 gives 116. SysRq uses 44.
                	   keycode=112;
                	   break;
                  case R.id.f2:
                	   keycode=113;
                	   break;
                  case R.id.f3:
                	   keycode=114;
                	   break;
                  case R.id.f4:
                	   keycode=115;
                	   break;
                  case R.id.f5:
                	   keycode=116;
                	   break;
                  case R.id.f6:
                	   keycode=117;
                	   break;
                  case R.id.f7:
                	   keycode=118;
                	   break;
                  case R.id.f8:
                	   keycode=119;
                	   break;
                  case R.id.f9:
                	   keycode=120;
                	   break;
                  case R.id.f10:
                	   keycode=121;
                	   break;
                  case R.id.f11:
                	   keycode=122;
                	   break;
                  case R.id.f12:
                	   keycode=123;
                	   break;  
                  case R.id.SysRq:
                	   keycode=44;
               	   break;  
                  
                  /* 26 char keys */
                  case R.id.q:
                       // A letter's virtual-key code equals its uppercase ASCII value. For
                       // example, q becomes 'Q', which is 81, and a becomes 65. A lowercase or
                       // uppercase result depends on Shift being latched.
                       keycode = 81;
                       break;
                  case R.id.w:
                       keycode = 87;
                       break;
                  case R.id.e:
                       keycode = 69;
                       break;
                  case R.id.r:
                       keycode = 82;
                       break;
                  case R.id.t:
                       keycode = 84;
                       break;
                  case R.id.y:
                       keycode = 89;
                       break;
                  case R.id.u:
                       keycode = 85;
                       break;
                  case R.id.i:
                       keycode = 73;
                       break;
                  case R.id.o:
                       keycode = 79;
                       break;
                  case R.id.p:
                       keycode = 80;
                       break;
                  case R.id.a:
                       keycode = 65;
                       break;
                  case R.id.s:
                       keycode = 83;
                       break;
                  case R.id.d:
                       keycode = 68;
                       break;
                  case R.id.f:
                       keycode = 70;
                       break;
                  case R.id.g:
                       keycode = 71;
                       break;
                  case R.id.h:
                       keycode = 72;
                       break;
                  case R.id.j:
                       keycode = 74;
                       break;
                  case R.id.k:
                       keycode = 75;
                       break;
                  case R.id.l:
                       keycode = 76;
                       break;
                  case R.id.z:
                       keycode = 90;
                       break;
                  case R.id.x:
                       keycode = 88;
                       break;
                  case R.id.c:
                       keycode = 67;
                       break;
                  case R.id.v:
                       keycode = 86;
                       break;
                  case R.id.b:
                       keycode = 66;
                       break;
                  case R.id.n:
                       keycode = 78;
                       break;
                  case R.id.m:
                       keycode = 77;
                       break;
                       
                    /* numbers */       
                  case R.id.one:
                	   // Digits use their ASCII values, 48 for zero up to 57 for nine. For
                	   // example, one gives 49, and with Shift latched the target produces that
                	   // key's shifted symbol.
                	   keycode = 49;
                	   break;
                  case R.id.two:
                	   keycode = 50;
                	   break;
                  case R.id.three:
                	   keycode = 51;
                	   break;
                  case R.id.four:
                	   keycode = 52;
                	   break;
                  case R.id.five:
                	   keycode = 53;
                	   break;
                  case R.id.six:
                	   keycode = 54;
                	   break;
                  case R.id.seven:
                	   keycode = 55;
                	   break;
                  case R.id.eight:
                	   keycode = 56;
                	   break;
                  case R.id.nine:
                	   keycode = 57;
                	   break;
                  case R.id.zero:
                	   keycode = 48;
                	   break;
                       
                       /* OEM keys */
                  case R.id.oemOpenBrackets:
                	   // Windows OEM codes: [ is 219, ] is 221, backslash/pipe is 220, ` or ~ is
                	   // 192, ; is 186, quote is 222. Comma is 188, period 190, slash 191, minus
                	   // 189 and plus/equals 187.
                	   keycode = 219;
                	   break;
                  case R.id.oemCloseBrackets:
                	   keycode = 221;
                	   break;
                  case R.id.oemPipe:
                	   keycode = 220;
                	   break;
                  case R.id.oemTilde:
                	   keycode = 192;
                	   break;
                  case R.id.oemSemicolon:
                	   keycode = 186;
                	   break;
                  case R.id.oemQuotes:
                	   keycode = 222;
                	   break;
                  case R.id.comma:
                	   keycode = 188;
                	   break;
                  case R.id.oemPeriod:
                	   keycode = 190;
                	   break;
                  case R.id.oemQuestion:
                	   keycode = 191;
                	   break;
                  case R.id.minus:
                	   keycode = 189;
                	   break;
                  case R.id.oemPlus:
                	   keycode = 187;
                	   break;
                  default:
                       break;
             }

             // Same press-then-release pair as the function listener, so a key tapped with latched
             // modifiers reaches the target as a chord.
             m_videoview.sm.SendKeyButton(keycode, true);
             m_videoview.sm.SendKeyButton(keycode, false);

             /* release any latched modifier after the key press */
             if (ShiftButton.isChecked())
             {
                  // Clearing the check box keeps the UI in step with the release just sent, so the
                  // next modifier tap starts a new press.
                  ShiftButton.setChecked(false);
                  m_videoview.sm.SendKeyButton(160, false);

             }
             if (AltButton.isChecked())
             {
                  AltButton.setChecked(false);
                  m_videoview.sm.SendKeyButton(164, false);

             }
             if (CtrlButton.isChecked())
             {
                  CtrlButton.setChecked(false);
                  m_videoview.sm.SendKeyButton(162, false);

             }
        }
   };
}
