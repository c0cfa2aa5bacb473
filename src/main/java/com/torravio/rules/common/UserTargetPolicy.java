package com.torravio.rules.common;

/**
 * Políticas de asignación de usuarios dentro de un rol
 * 
 *
 */
public enum UserTargetPolicy
{
	/**
	 * Escoge un usuario al azar del rol
	 */
    RANDOM("R"),
    
    /**
     * Escoge el usuario con menos registros asignados
     */
    LESS_BUSSY("M"),
    
    /**
     * Reparte asignaciones de manera equitativa entre los usuarios del rol
     */
    BALANCED("B");
	
	/**
	 * One-letter code of the policy, e.g. BALANCED is "B".
	 */
	private String mode;	
	private UserTargetPolicy(String mode)
	{
		this.mode = mode;
	}	
	
	public String getMode()
	{
		return this.mode;
	}
}
