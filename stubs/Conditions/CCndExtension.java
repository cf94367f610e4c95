// Stand-in for the host runtime: a condition of an extension's event.
package Conditions;

public class CCndExtension {
}
