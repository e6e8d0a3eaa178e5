/*
 * Starts an RMI registry on RMIREGISTRY_PORT, writes a phonebook file and runs
 * RmiSubstituteIfaceObject.main with the taskd-VM flag set. It then changes the file and calls
 * invalidatePhonebook through the stub bound as EradRmiSubstituteIface. It expects the new address
 * afterwards and an empty registry after stop.
 */
package mellevex.taskd;

import com.erad.rmisubstitute.iface.RmiSubstitutePhoneBook;
import mellevex.imsession.IMEnvBase;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import static org.junit.Assert.*;

public class RmiSubstituteIfaceObjectTest
    {
    @Test
    public void invalidatesThePhonebookThroughRmi() throws Exception
        {
        Path phonebook = Paths.get(IMEnvBase.getEnv("PHONEBOOK"));
        Files.createDirectories(phonebook.getParent());
        Files.writeString(phonebook, "peerA=hostA1\n");
        Registry registry = LocateRegistry.createRegistry(Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
        // The flag is set before main, which runs the object as inside the taskd VM.
        TaskToolbox.inTaskdVM = true;
        RmiSubstituteIfaceObject.main(new String[0]);
        // The first lookup reads the address from the file just written.
        assertEquals("hostA1", RmiSubstitutePhoneBook.getAddress("peerA"));
        Files.writeString(phonebook, "peerA=hostA2\n");
        ((RmiSubstitutePhoneBook.RmiSubstituteIface) registry.lookup("EradRmiSubstituteIface")).invalidatePhonebook("peerA");
        // After invalidation through RMI, the lookup must return the rewritten address.
        assertEquals("hostA2", RmiSubstitutePhoneBook.getAddress("peerA"));
        RmiSubstituteIfaceObject.stop();
        assertArrayEquals(new String[0], registry.list());
        }
    }
