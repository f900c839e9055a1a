/*
 * Help command that has airline's Help render usage for the command group and command words given
 * as arguments into a buffer, then prints the buffer through the context's output writer.
 */
package com.valnorex.sky.clt.help;

import com.valnorex.sky.clt.base.CltCommand;

import io.airlift.airline.Arguments;
import io.airlift.airline.Command;
import io.airlift.airline.Help;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the usage of gce, of a command group or of a command.
 */
@Command(name = "help", description = "Display help information")
public class CltHelp extends CltCommand {

    @Arguments(description = "The command group and command to display help for")
    public List<String> command = new ArrayList<>();

    @Override
    public void run() {
        StringBuilder usage = new StringBuilder();
        // Usage is collected into a StringBuilder first so it reaches the user through the output
        // writer in one message.
        Help.help(global, command, usage);
        getContext().getOutputWriter().writeMessage(usage.toString());
    }
}
