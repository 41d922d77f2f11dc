package net.renvatec;

import horse.store.RaceEntry;
import app.race.LoginScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Sends one command at a time. busy is set by dispatch and cleared only by clearBusy.
 */
public class CommandSender
{
	private Handler handler;
	private static CommandSender instance;
	private boolean busy;
	private byte command;
	private RaceEntry entry;
	private byte state;
	private boolean toteRequested;
	private boolean nominating;
	
	public CommandSender(Handler handler)
	{
		this.handler = handler;
		instance = this;
		toteRequested = false;
		nominating = false;
	}
	
	public static final boolean isActive()
	{
		return instance != null;
	}
	
	/**
	 * The constructor stores itself in instance, so later calls return it.
	 */
	public static final CommandSender getInstance()
	{
		if (isActive())
			return instance;
		return new CommandSender(null);
	}
	
	public final void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	public final boolean dispatch(byte command, Object data)
	{
		// Returns false only when busy. Send failures are swallowed and still return true, leaving
		// busy set.
		if (isBusy())
			return false;
		try
		{
			busy = true;
			this.command = command;
			switch (command)
			{
				// Commands 11-14 send an encoded payload; any other command is sent as a bare
				// byte.
				case 11:
					sendRaceListRequest();
					break;
				case 12:
					toteRequested = true;
					sendToteRequest((RaceEntry) data);
					break;
				case 13:
					nominating = true;
					sendNomination((RaceEntry) data);
					break;
				case 14:
					sendRaceRequest((RaceEntry) data);
					break;
				default:
					LoginScreen.getSession().sendCommand(command);
					break;
			}
			return true;
		} catch (Exception e)
		{
		}
		return true;
	}
	
	public final boolean isBusy()
	{
		return busy;
	}
	
	public final void clearBusy()
	{
		busy = false;
	}
	
	public final RaceEntry getEntry()
	{
		return entry;
	}

	public final void clearNominating()
	{
		nominating = false;
	}
	
	public final byte getCommand()
	{
		return isBusy() ? command : -1;
	}
	
	public final byte getState()
	{
		return state;
	}
	
	public final void setState(byte state)
	{
		this.state = state;
	}
	
	private void sendRaceListRequest()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			// The leading byte tags the payload: 1 race list, 2 tote board, 3 nomination, 4 full
			// race. Each payload is sent with command 3.
			os.writeByte(1);
			os.flush();
			byte data[] = baos.toByteArray();
			baos.close();
			state = 0;
			LoginScreen.getSession().setPayload(data);
			LoginScreen.getSession().sendCommand((byte) 3);
		} catch (Exception e)
		{
		}
	}
	
	private void sendToteRequest(RaceEntry values)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			os.writeByte(2);
			values.writeTo(os);
			os.flush();
			byte data[] = baos.toByteArray();
			baos.close();
			state = 1;
			
			// Only the tote request keeps the entry for getEntry.
			this.entry = values;
			LoginScreen.getSession().setPayload(data);
			LoginScreen.getSession().sendCommand((byte) 3);
		} catch (Exception e)
		{
		}
	}
	
	private void sendNomination(RaceEntry values)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			os.writeByte(3);
			// The nomination writes the full form; the tote and race requests use writeTo.
			values.writeFull(os);
			os.flush();
			byte data[] = baos.toByteArray();
			baos.close();
			state = 3;
			
			LoginScreen.getSession().setPayload(data);
			LoginScreen.getSession().sendCommand((byte) 3);
		} catch (Exception e)
		{
		}
	}

	private void sendRaceRequest(RaceEntry entry)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			os.writeByte(4);
			entry.writeTo(os);
			os.flush();
			byte data[] = baos.toByteArray();
			baos.close();
			state = 2;
			
			LoginScreen.getSession().setPayload(data);
			LoginScreen.getSession().sendCommand((byte) 3);
		} catch (Exception e)
		{
		}
	}
}
