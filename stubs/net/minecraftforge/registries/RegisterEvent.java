// Stand-in for Forge's registry event (host not available here): posted on the mod bus when the
// registries are filled.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
}
