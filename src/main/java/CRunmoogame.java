/**
 * Empty subclass; every behaviour comes from obviRel.CRunmoogame.
 */
public class CRunmoogame extends obviRel.CRunmoogame {
}
