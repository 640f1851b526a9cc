/*
 * Shared LCDUI commands: up is a BACK command at priority 1, and the download, upload and back
 * entries are SCREEN commands at priority 3.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface FileCommands
{
	Command upCommand = new Command("up", Command.BACK, 1);
	Command downloadSelectedCommand = new Command("download selected",Command.SCREEN,3);
	Command downloadHereCommand = new Command("download here",Command.SCREEN,3);
	Command uploadSelectedCommand = new Command("upload selected",Command.SCREEN,3);
	Command uploadHereCommand = new Command("upload here",Command.SCREEN,3);
	Command backCommand = new Command("back",Command.SCREEN,3);
}
