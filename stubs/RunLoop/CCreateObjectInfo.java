// Stand-in for the host runtime: how an object is created.
package RunLoop;

public class CCreateObjectInfo {
}
