/*
 * Declares calls that invoke a method by name on an object, or build an instance of a class, with
 * arguments given as an array or a single object and optionally explicit parameter types. Any of
 * these calls may throw InternalException. Logger routes its own static init and
 * create_file_writer through it.
 */
package CheckPoint.ICS.Utils;

import CheckPoint.ICS.Errors.InternalException;

public interface IPrivilegedOperationsPerformer {
	public Object perform(Object obj,String method_name,Object[] params) throws InternalException;
	public Object perform(Object obj,String method_name,Object[] params,Class[] params_class_list) throws InternalException;
	public Object create_object(Class class_smb,Object[] params) throws InternalException;
	public Object create_object(Class class_smb,Object[] params,Class[] params_class_list) throws InternalException;
	
	public Object perform(Object obj,String method_name,Object arg) throws InternalException;
	public Object create_object(Class class_smb,Object params) throws InternalException;
	public Object create_object(Class class_smb,Object params,Class[] params_class_list) throws InternalException;
}
