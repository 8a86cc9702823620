/*
 * Sets up the application's screens and moves the display between the menu, the options, help and
 * about forms and the two game canvases. startApp calls initialize only while menu is null, and
 * initialize reads the nokiasound application property into nokiaSound before showing the menu.
 * Each getter builds its component on first call and returns that same instance afterwards, so the
 * sound, volume and game type settings persist while screens change, and ClassicGameCanvas reads
 * them through the public getters. commandAction dispatches on the screen and command: New Game
 * builds a fresh canvas for the chosen game type, and Back returns to the menu.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * FollowMe main class.
 */
public class FollowMe extends MIDlet implements CommandListener {
	
	/**
	 * The last canvas of each kind built by New Game; every selection replaces it with a new
	 * instance.
	 */
	FollowMeCanvas followMeGame;
	ClassicGameCanvas classicGame;
    /**
     * Set once from the nokiasound application property; decides which items the options form
     * gets.
     */
    boolean nokiaSound;
    List menu;
    Command exitCommand;
    Form optionsForm;
    ChoiceGroup soundChoice;
    Gauge volumeGauge;
    ChoiceGroup gameTypeChoice;
    Command backCommand;
    Form helpForm;
    StringItem helpText;
    Form aboutForm;
    StringItem aboutText;
    
    private void initialize() {
        try {
        	// getAppProperty gives null for an absent property, which throws here and is caught to
        	// mean no sound support.
        	if (getAppProperty("nokiasound").equals("true")) {
        		nokiaSound = true;
        	} else {
        		nokiaSound = false;
        	}
    	} catch (NullPointerException e) {
    		nokiaSound = false;
    	}
    	    	     		
    	Display.getDisplay(this).setCurrent(getMenu());
    }
    
    /**
     * Dispatches first on the screen that raised the command, then on the command, so the shared
     * Back command works the same from help, about and options.
     */
    public final void commandAction(Command c, Displayable s) {
        if (s == aboutForm) {
            if (c == backCommand) {
                Display.getDisplay(this).setCurrent(getMenu());
            }
        } else if (s == helpForm) {
            if (c == backCommand) {
                Display.getDisplay(this).setCurrent(getMenu());
            }
        } else if (s == menu) {
            // Choosing an item of the implicit list fires SELECT_COMMAND; the case numbers follow
            // the item order New Game, Options, Help, About.
            if (c == List.SELECT_COMMAND) {
                switch (getMenu().getSelectedIndex()) {
                    case 0:
                    	//new game
                    	if (getGameTypeChoice().getSelectedIndex() == 0) {
                    		// Game type 0 gets a new FollowMeCanvas and type 1 a new
                    		// ClassicGameCanvas, so every New Game starts from freshly built
                    		// state, and the classic canvas reopens its record store and reloads
                    		// its high score.
                    		followMeGame = null;
                    		followMeGame = new FollowMeCanvas(this);
                    		Display.getDisplay(this).setCurrent(followMeGame);
                    	}
                    	if (getGameTypeChoice().getSelectedIndex() == 1) {
                    		classicGame = null;
                    		classicGame = new ClassicGameCanvas(this);
                    		Display.getDisplay(this).setCurrent(classicGame);
                    	}
                        break;
                    case 1:
                    	//options form
                        Display.getDisplay(this).setCurrent(getOptionsForm());
                        break;
                    case 2:
                    	//help form
                        Display.getDisplay(this).setCurrent(getHelpForm());
                        break;
                    case 3:
                    	//about form
                        Display.getDisplay(this).setCurrent(getAboutForm());
                        break;
                }
            } else if (c == exitCommand) {
                // Clears the display before telling the platform the MIDlet is finished.
                Display.getDisplay(this).setCurrent(null);
                notifyDestroyed();
            }
        } else if (s == optionsForm) {
            if (c == backCommand) {
                Display.getDisplay(this).setCurrent(getMenu());
            }
        }
    }   
    
    /**
     * Returns an initiliazed instance of menu component.
     * 
     * @return the initialized component instance
     */
    public final List getMenu() {
        // Built once and reused; ClassicGameCanvas calls this from its Menu command to return to
        // the same list.
        if (menu == null) {            
                menu = new List(null, // no label
                        Choice.IMPLICIT, new String[]{
                            "New Game",
                            "Options",
                            "Help",
                            "About FollowMe"
                        },
                        new Image[]{
                            null,
                            null,
                            null,
                            null
                        });
            menu.addCommand(getExitCommand());
            menu.setCommandListener(this);
            // No item starts marked as selected.
            menu.setSelectedFlags(new boolean[]{
                        false,
                        false,
                        false,
                        false
                    });
        }
        return menu;
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * 
     * @return the initialized component instance
     */
    private Command getExitCommand() {
        // The menu's Exit command; commandAction compares the command it gets against this
        // instance.
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }

    /**
     * Returns an initiliazed instance of optionsForm component.
     * 
     * @return the initialized component instance
     */
    private Form getOptionsForm() {
        // Built once, using nokiaSound as it is at that moment: with sound support it shows sound,
        // volume and game type, otherwise only game type. initialize has always run before the
        // menu can open it, so the flag is already set.
        if (optionsForm == null) {
        	if (nokiaSound) {
	            optionsForm = new Form("Options",
	                    new Item[]{
	                        getSoundChoice(),
	                        getVolumeGauge(),
	                        getGameTypeChoice()
	                    });
        	}
        	if (!nokiaSound) {
	            optionsForm = new Form("Options",
	                    new Item[]{
	                        getGameTypeChoice()
	                    });
        	}
            optionsForm.addCommand(getBackCommand());
            optionsForm.setCommandListener(this);
        }
        return optionsForm;
    }

    /**
     * Returns an initiliazed instance of soundChoice component.
     * 
     * @return the initialized component instance
     */
    public final ChoiceGroup getSoundChoice() {
        // Public because ClassicGameCanvas reads its selected index, where 0 means on and 1 means
        // off.
        if (soundChoice == null) {      
                soundChoice = new ChoiceGroup("Sound", Choice.EXCLUSIVE,
                        new String[]{
                            "on",
                            "off"
                        },
                        new Image[]{
                            null,
                            null
                        });
            soundChoice.setSelectedFlags(new boolean[]{
                        false,
                        false
                    });
        }
        return soundChoice;
    }

    /**
     * Returns an initiliazed instance of volumeGauge component.
     * 
     * @return the initialized component instance
     */
    public final Gauge getVolumeGauge() {
        if (volumeGauge == null) {
            // Interactive gauge from 0 to 10 starting at 5; ClassicGameCanvas multiplies its value
            // by 10 to get a gain of 0 to 100.
            volumeGauge = new Gauge("Volume", true, 10, 5);
        }
        return volumeGauge;
    }

    /**
     * Returns an initiliazed instance of gameTypeChoice component.
     * 
     * @return the initialized component instance
     */
    private ChoiceGroup getGameTypeChoice() {
        // Index 0 is FollowMe and 1 is Classic, as tested in the New Game case; the same instance
        // keeps the choice between games.
        if (gameTypeChoice == null) {      
                gameTypeChoice = new ChoiceGroup("Game Type", Choice.EXCLUSIVE,
                        new String[]{
                            "FollowMe",
                            "Classic (Symon Style)"
                        },
                        new Image[]{
                            null,
                            null
                        });
            gameTypeChoice.setSelectedFlags(new boolean[]{
                        false,
                        false
                    });
        }
        return gameTypeChoice;
    }

    /**
     * Returns an initiliazed instance of backCommand component.
     * 
     * @return the initialized component instance
     */
    private Command getBackCommand() {
        // One Back command serves the options, help and about forms, so commandAction tells them
        // apart by screen.
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    /**
     * Returns an initiliazed instance of helpForm component.
     * 
     * @return the initialized component instance
     */
    private Form getHelpForm() {
        // Built once; the form holds only the help text.
        if (helpForm == null) {
            helpForm = new Form("Help",
                    new Item[]{
                        getHelpText()
                    });
            helpForm.addCommand(getBackCommand());
            helpForm.setCommandListener(this);
        }
        return helpForm;
    }

    /**
     * Returns an initiliazed instance of helpText component.
     * 
     * @return the initialized component instance
     */
    private StringItem getHelpText() {
        // Static text for the help form; the classic keys it lists, 1, 3, 7 and 9 for green, red,
        // yellow and blue, match keyCodes and image slots 0 to 3 in ClassicGameCanvas.
        if (helpText == null) {
            helpText =
                    new StringItem(
                    "",
                    "Choose your game type and sound options in the Options menu. Sound is only supported on Nokia devices.\n\n"
                    + "The Classic game type is like the classic 80\u00b4s game where you have to repeat the lights and sounds sequence, which increments as you match the sequence.\n\n"
                    + "The FollowMe game is a improved and more challenging version, where the difficulty increases with the appearing of new elements on the screen, as you keep matching the sequences.\n\n"
                    + "Be careful and keep concentrated, because as you keep going, in both games, the sequences appear faster and faster.\n\n"
                    + "And don\u00b4t wait too much to repeat the sequence, otherwise your time ends.\n\n"
                    + "Use the following keys to play:\n\n"
                    + "For the Classic game:\n1 for green\n3 for red\n7 for yellow\n9 for blue\n\n"
                    + "For the FollowMe game:\n"
                    + "Elements that appear on the screen map the keys position of your phone keyboard. For example, the game begins with 4 elements tha map the keys 2, 8, 4, and 6. "
                    + "In the next phase of the game (after you reach a score of 5) a new element appears in the middle of the screen, which maps the key 5. And so on.\n\n"
                    + "Have Fun!!!\n\n");
        }
        return helpText;
    }

    /**
     * Returns an initiliazed instance of aboutForm component.
     * 
     * @return the initialized component instance
     */
    private Form getAboutForm() {
        // Built once; the form holds only the about text and the shared Back command.
        if (aboutForm == null) {
            aboutForm = new Form("About FollowMe",
                    new Item[]{
                        getAboutText()
                    });
            aboutForm.addCommand(getBackCommand());
            aboutForm.setCommandListener(this);
        }
        return aboutForm;
    }

    /**
     * Returns an initiliazed instance of aboutText component.
     * 
     * @return the initialized component instance
     */
    private StringItem getAboutText() {
        if (aboutText == null) {   
                aboutText = new StringItem("", "FollowMe\n\nAll Rights Reserved\n\n"
                        + "\u00a9 2005, Sample Studio\n\n"
                        + "More information:\ninfo@sample-studio.example\n\nSupport:\nsupport@sample-studio.example");
        }
        return aboutText;
    }

    /**
     * Called on first start and again on every resume.
     */
    public final void startApp() {
        // a resume keeps the screen that was paused
        if (menu == null) {
            initialize();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
