/*
 * Callback raised when the configuration of the mailbox with the given extension changes.
 */
package VM;

public interface MBoxUpdateIFace
{
	void MBoxChanged(int ext_tekna);
}
